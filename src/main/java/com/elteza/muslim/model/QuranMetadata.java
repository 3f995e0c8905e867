package com.elteza.muslim.model;

import android.util.SparseArray;

/**
 * Stands in for the app's own metadata class, which the first commit lacks.
 * Fixed facts of the Hafs reading, taken from the npm package quran-meta. The SparseArrays are keyed
 * sura * 1000 + aya in ascending order, so keyAt(i) is the start of part i and indexOfKey(key) is
 * the 0-based part number; each value is the 1-based part number.
 */
public class QuranMetadata {

	public static final SparseArray<Integer> juzs = new SparseArray<Integer>(30);
	public static final SparseArray<Integer> hizb = new SparseArray<Integer>(240);
	public static final SparseArray<Integer> sajda = new SparseArray<Integer>(15);

	/** One entry per sura: true when Meccan. */
	public static final boolean[] type = new boolean[114];

	/** Verse count of each sura. */
	public static final int[] ayas = {
			7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110, 98, 135,
			112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88, 75, 85,
			54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13,
			14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42,
			29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8, 19, 5, 8, 8, 11,
			11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6
	};

	private static final int[] JUZ_KEYS = {
			1001, 2142, 2253, 3093, 4024, 4148, 5082, 6111, 7088, 8041,
			9093, 11006, 12053, 15001, 17001, 18075, 21001, 23001, 25021, 27056,
			29046, 33031, 36028, 39032, 41047, 46001, 51031, 58001, 67001, 78001
	};

	/** Starts of the 240 quarters of the 60 hizbs. */
	private static final int[] HIZB_KEYS = {
			1001, 2026, 2044, 2060, 2075, 2092, 2106, 2124, 2142, 2158, 2177, 2189,
			2203, 2219, 2233, 2243, 2253, 2263, 2272, 2283, 3015, 3033, 3052, 3075,
			3093, 3113, 3133, 3153, 3171, 3186, 4001, 4012, 4024, 4036, 4058, 4074,
			4088, 4100, 4114, 4135, 4148, 4163, 5001, 5012, 5027, 5041, 5051, 5067,
			5082, 5097, 5109, 6013, 6036, 6059, 6074, 6095, 6111, 6127, 6141, 6151,
			7001, 7031, 7047, 7065, 7088, 7117, 7142, 7156, 7171, 7189, 8001, 8022,
			8041, 8061, 9001, 9019, 9034, 9046, 9060, 9075, 9093, 9111, 9122, 10011,
			10026, 10053, 10071, 10090, 11006, 11024, 11041, 11061, 11084, 11108, 12007, 12030,
			12053, 12077, 12101, 13005, 13019, 13035, 14010, 14028, 15001, 15050, 16001, 16030,
			16051, 16075, 16090, 16111, 17001, 17023, 17050, 17070, 17099, 18017, 18032, 18051,
			18075, 18099, 19022, 19059, 20001, 20055, 20083, 20111, 21001, 21029, 21051, 21083,
			22001, 22019, 22038, 22060, 23001, 23036, 23075, 24001, 24021, 24035, 24053, 25001,
			25021, 25053, 26001, 26052, 26111, 26181, 27001, 27027, 27056, 27082, 28012, 28029,
			28051, 28076, 29001, 29026, 29046, 30001, 30031, 30054, 31022, 32011, 33001, 33018,
			33031, 33051, 33060, 34010, 34024, 34046, 35015, 35041, 36028, 36060, 37022, 37083,
			37145, 38021, 38052, 39008, 39032, 39053, 40001, 40021, 40041, 40066, 41009, 41025,
			41047, 42013, 42027, 42051, 43024, 43057, 44017, 45012, 46001, 46021, 47010, 47033,
			48018, 49001, 49014, 50027, 51031, 52024, 53026, 54009, 55001, 56001, 56075, 57016,
			58001, 58014, 59011, 60007, 62001, 63004, 65001, 66001, 67001, 68001, 69001, 70019,
			72001, 73020, 75001, 76019, 78001, 80001, 82001, 84001, 87001, 90001, 94001, 100009
	};

	private static final int[] SAJDA_KEYS = {
			7206, 13015, 16050, 17109, 19058, 22018, 22077, 25060, 27026, 32015, 38024, 41038, 53062, 84021, 96019
	};

	/** 1-based numbers of the Medinan suras; all others are Meccan. */
	private static final int[] MEDINAN = {
			2, 3, 4, 5, 8, 9, 13, 22, 24, 33, 47, 48, 49, 55, 57, 58, 59, 60, 61, 62,
			63, 64, 65, 66, 76, 98, 99, 110
	};

	static {
		fill(juzs, JUZ_KEYS);
		fill(hizb, HIZB_KEYS);
		fill(sajda, SAJDA_KEYS);
		for (int i = 0; i < type.length; i++)
			type[i] = true;
		for (int s : MEDINAN)
			type[s - 1] = false;
	}

	private static void fill(SparseArray<Integer> array, int[] keys) {
		for (int i = 0; i < keys.length; i++)
			array.append(keys[i], i + 1);
	}
}
