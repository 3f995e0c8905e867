/*
 * Keeps a static cache of sura names in the language chosen in preferences: Turkish, simple
 * Arabic, or the default array. It builds titles such as sura word, name, verse word and number.
 * init must run first, because each reload reads the preference through the stored activity. The
 * cache reloads when it is null or the preference no longer matches, and the stillInUse overloads
 * drop it after one title.
 */
package com.elteza.muslim.others;

import android.app.Activity;
import android.content.Context;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;

public class SurasManager {

	private static String[] suras;
	private static String lang;
	private static Activity act;

	public static void init(Activity activity) {
		act = activity;
	}

	private static boolean mustReload(){
		String lan = Utils.getPrefs().getString(act.getString(R.string.pref_sura_name_id), "ar");
		return 
				(suras == null) ||
				! lan.equals(lang);
	}

	public static String[] getNormalSurasNames(){
		if (mustReload()) {
			loadSuras();
		}
		return suras;
	}

	private static void unloadSuras(){
		suras = null;
	}
	
	/**
	 * pos is zero-based here, unlike the 1-based sura numbers the title methods take.
	 */
	public static String getCalligraphicSuraName(Context act, int pos ){
		final String[] res = act.getResources().getStringArray(R.array.sura_array_ar);
		return res[pos];
	}

	public static StringBuilder getSuraAndAyaTitle(int sura , int aya , boolean stillInUse){
		StringBuilder s = getSuraAndAyaTitle(sura,aya);
		if ( ! stillInUse ){
			// The next title call then reloads the names.
			unloadSuras();
		}
		return s;
	}

	public static StringBuilder getSuraTitle(int sura , boolean stillInUse ){
		StringBuilder s = getSuraTitle(sura);
		if ( ! stillInUse ){
			unloadSuras();
		}
		return s;
	}

	private static void loadSuras(){
		LOG.e("BookmarksManager", "loadSuras");
		lang = Utils.getPrefs().getString(act.getString(R.string.pref_sura_name_id), "ar");
		if ( lang.equals("tr") ) {
			suras = act.getResources().getStringArray(R.array.sura_array_tr);
		} else if ( lang.equals("ar") ) {
			suras = act.getResources().getStringArray(R.array.sura_array_ar_simple);
		} else {
			suras = act.getResources().getStringArray(R.array.sura_array);
		}
	}

	/**
	 * sura is 1-based: sura 1 reads suras[0], and 0 or a number past the array length throws.
	 */
	public static StringBuilder getSuraTitle(int sura){
		if (mustReload()) {
			loadSuras();
		}
		StringBuilder title = new StringBuilder();
		title.append(getSuraWord());
		title.append(" ");
		title.append(suras[sura-1]);
		return title;
	}

	public static StringBuilder getSuraAndAyaTitle(int sura , int aya){
		if (mustReload()) {
			loadSuras();
		}
		StringBuilder title = new StringBuilder();
		title.append(getSuraWord());
		title.append(" ");
		title.append(suras[sura-1]);
		title.append(", ");
		title.append(getAyaWord());
		title.append(" ");
		title.append(aya);
		return title;
	}

	public static String getCalligraphicSuraWord(Context c) {
		return c.getResources().getString(R.string.sura_ar_tf3);
	}

	private static String getSuraWord() {
		// An unset preference counts as "ar", as in loadSuras.
		String lang = Utils.getPrefs().getString(MainActivity.instance.getString(R.string.pref_sura_name_id), "ar");
		return lang.equals("ar") ? MainActivity.instance.getString(R.string.sura_ar)
				:	lang.equals("tr") ? MainActivity.instance.getString(R.string.sura_tr)
				:	MainActivity.instance.getString(R.string.sura);
	}

	/**
	 * Reads the preference on every call through MainActivity.instance, not the activity given to
	 * init.
	 */
	public static String getAyaWord() {
		String lang = Utils.getPrefs().getString(MainActivity.instance.getString(R.string.pref_sura_name_id), "ar");
		return lang.equals("ar") ? MainActivity.instance.getString(R.string.verse_ar)
				:	lang.equals("tr") ? MainActivity.instance.getString(R.string.verse_tr)
				:	MainActivity.instance.getString(R.string.verse);
	}


}
