/*
 * Holds a place's coordinates, names and time zone. It is saved to SharedPreferences as one
 * ';'-joined string and rebuilt from it, and is turned into the astronomy library's Location with
 * offsets in hours. The time zone must be set before convertToAstroLoc or saveToPrefs, since both
 * read it.
 */
package com.elteza.muslim.others;

import android.content.SharedPreferences;

import com.elteza.muslim.R;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.sourceforge.jitl.astro.Location;

public class MyLocation {

	private double lat;
	private double lon;
	private double alt;

	private String placeName;
	private String stateName;
	private String countryName;
	private String countryCode;
	private TimeZone timeZone;

	public Location convertToAstroLoc() {
		// Milliseconds become hours, keeping any fraction: a +5:30 zone gives 19800000 ms, then
		// 19800 s, then 5.5. The DST hour counts only while daylight time is in effect now.
		double dst = TimeUnit.SECONDS.convert(timeZone.inDaylightTime(new Date()) ? timeZone.getDSTSavings() : 0, TimeUnit.MILLISECONDS)/3600.0;
		double tz = TimeUnit.SECONDS.convert(timeZone.getRawOffset(), TimeUnit.MILLISECONDS)/3600.0;
		return new Location(lat,lon,dst,tz);
	}

	public String getCountryName() {
		return countryName;
	}

	public String getPlaceName() {
		return placeName;
	}

	public String getStateName() {
		return stateName;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}
	
	public void setCountryCode(String code){
		countryCode = code;
	}
	
	public void setCountryName(String name){
		countryName = name;
	}

	public void setPlaceName(String name){
		placeName = name;
	}

	public void setStateName(String name){
		stateName = name;
	}

	public void setTimeZone(TimeZone tz){
		timeZone = tz;
	}
	
	public void setLatitude(double latitude) {
		lat = latitude;
	}

	public void setLongitude(double longitude) {
		lon = longitude;
	}

	public void setAltitude(double altitude) {
		alt = altitude;
	}

	@Override
	public String toString() {
		return placeName;
	}

	/**
	 * Eight fields in a fixed order, joined by ';', which loadFromPrefs reads back by index.
	 * Fields must not contain ';', and a null name is stored as "null".
	 */
	public void saveToPrefs(SharedPreferences pref , String key ){
		String s = stateName + ";"
				+ placeName + ";"
				+ countryName + ";"
				+ countryCode + ";"
				+ timeZone.getID() + ";"
				+ lat + ";"
				+ lon + ";"
				+ alt;
		// commit writes synchronously, before the confirmation message is shown.
		pref.edit().putString(key, s).commit();
		Utils.showMsg(R.string.locadded,Utils.info);
	}
	
	/**
	 * A missing key shows the set-location error and returns null, so callers must check. An
	 * unknown zone ID becomes GMT through TimeZone.getTimeZone, and fewer than eight fields throw.
	 */
	public static MyLocation loadFromPrefs(SharedPreferences pref , String key){
		MyLocation loc = null;
		String s = pref.getString(key, null);
		if ( s != null ){
			String[] t = s.split(";");
			loc = new MyLocation();
			loc.setStateName(t[0]);
			loc.setPlaceName(t[1]);
			loc.setCountryName(t[2]);
			loc.setCountryCode(t[3]);
			loc.setTimeZone(TimeZone.getTimeZone(t[4]));
			loc.setLatitude(Double.valueOf(t[5]));
			loc.setLongitude(Double.valueOf(t[6]));
			loc.setAltitude(Double.valueOf(t[7]));
		} else {
			Utils.showMsg(R.string.setloc,Utils.error);
		}
		return loc;
	}

}
