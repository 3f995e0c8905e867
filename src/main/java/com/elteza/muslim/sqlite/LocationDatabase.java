/*
 * Reads places from a bundled, read-only SQLite geography database, which it unpacks from a raw
 * resource into an app folder the first time it is needed. getInstance keeps one shared object and
 * builds a new one whenever the last attempt left no open database. Each public query builds a
 * WHERE clause and passes it to getPlaces. getPlaces turns every matching row, sorted by place
 * name and optionally paged, into a MyLocation. Query errors are logged and shown as a toast, and
 * the caller gets whatever rows were read before the failure.
 */
package com.elteza.muslim.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.MyLocation;
import com.elteza.muslim.others.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class LocationDatabase {

    public static final String DATABASE_FILE = "Geoname.sqlite";
    public static final String FOLDER_NAME = "loc";


    private Context mContext;
    private static LocationDatabase instance = null;
    /**
     * Static, so it is shared by every instance; it stays null while no open has succeeded, which
     * is what isDatabaseLoaded tests.
     */
    private static SQLiteDatabase mDb;

    private static final String LOCATIONS_TABLE = "locations";
    private static final String LOCATIONS_COL_PLACENAME = "name";
    private static final String LOCATIONS_COL_LATITUDE = "latitude";
    private static final String LOCATIONS_COL_LONGITUDE = "longitude";
    private static final String LOCATIONS_COL_ALTITUDE = "elevation";
    private static final String LOCATIONS_COL_TIMEZONE = "timezone";
    private static final String LOCATIONS_COL_COUNTRYNAME = "country_name";
    private static final String LOCATIONS_COL_COUNTRYCODE = "country_code";
    private static final String LOCATIONS_COL_STATENAME = "region";

    protected LocationDatabase(Context context) {
        mContext = context;
        try {
            // The lower-case form of DATABASE_FILE is used, so the unpacked archive must produce a
            // file with that lower-case name.
            File dbFile = new File(Utils.getFolderInRoot(context, FOLDER_NAME), DATABASE_FILE.toLowerCase());
            // Unpack the bundled database on first use
            if (!dbFile.exists()) {
                Utils.unpackZip(Utils.getFolderInRoot(context, FOLDER_NAME), Utils.getRawRes(context, R.raw.geoname));
                // The path is built again after unpacking; if the archive did not produce the
                // file, openDatabase throws and the catch below handles it.
                dbFile = new File(Utils.getFolderInRoot(context, FOLDER_NAME), DATABASE_FILE.toLowerCase());
            }


            mDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // Only SQLiteException is caught, and mDb is left as it was, so a failed open is
            // retried on the next getInstance call.
            LOG.e("DB", "Couldn't open geo db file: " + e.getLocalizedMessage());
        }

    }

    public static LocationDatabase getInstance(Context context) {
        // A new object is built both when none exists and when the previous one failed to open the
        // database.
        if (instance == null || !instance.isDatabaseLoaded()) {
            instance = new LocationDatabase(context);
        }

        return instance;
    }

    /**
     * Passing -1 for both pageSize and currentPage returns every match, while any other pair is
     * treated as a zero-based page.
     */
    private List<MyLocation> getPlaces(String selection, String[] selectionArgs, int pageSize, int currentPage) {

        List<MyLocation> places = new ArrayList<MyLocation>();
        Cursor cursor = null;
        String[] columns = new String[]{LOCATIONS_COL_LATITUDE, LOCATIONS_COL_LONGITUDE,
                LOCATIONS_COL_ALTITUDE, LOCATIONS_COL_TIMEZONE, LOCATIONS_COL_PLACENAME,
                LOCATIONS_COL_STATENAME, LOCATIONS_COL_COUNTRYNAME, LOCATIONS_COL_COUNTRYCODE};

        try {
            if (pageSize == -1 && currentPage == -1) {
                cursor = mDb.query(LOCATIONS_TABLE, columns, selection, selectionArgs, null, null,
                        LOCATIONS_COL_PLACENAME + " asc", null);
            } else {
                // The limit string is "offset, count"; for example, currentPage 2 with pageSize 20
                // gives "40, 20", which skips 40 rows and returns the next 20.
                cursor = mDb.query(LOCATIONS_TABLE, columns, selection, selectionArgs, null, null,
                        LOCATIONS_COL_PLACENAME + " asc", (currentPage * pageSize) + ", " + pageSize);
            }
            // On an empty result the cursor is already after the last row, so the loop is skipped
            // and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final MyLocation loc = new MyLocation();
                // The indices follow the order of the columns array: 0 latitude, 1 longitude, 2
                // elevation, 3 timezone, 4 name, 5 region, 6 country name, 7 country code.
                loc.setLatitude(cursor.getDouble(0));
                loc.setLongitude(cursor.getDouble(1));
                loc.setAltitude(cursor.getDouble(2));
                loc.setTimeZone(TimeZone.getTimeZone(cursor.getString(3)));
                loc.setPlaceName(cursor.getString(4));
                loc.setCountryName(cursor.getString(6));
                loc.setCountryCode(cursor.getString(7));

                // Only US places get a state name. A null country code throws here, which the
                // catch turns into a toast and a partial list.
                if (cursor.getString(7).equalsIgnoreCase("US")) {
                    loc.setStateName(cursor.getString(5));
                }

                places.add(loc);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            LOG.d("DB", "Location Database Error: " + e.getMessage());
            // The caller still receives the list, holding only the rows added before the
            // exception.
            Toast.makeText(mContext, R.string.db_error, Toast.LENGTH_LONG).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return places;
    }

    private boolean isDatabaseLoaded() {
        return mDb != null;
    }

    public List<String> getAllCountries() {
        List<String> countries = new ArrayList<String>();
        Cursor cursor = null;
        String[] columns = new String[]{LOCATIONS_COL_COUNTRYNAME};

        try {
            // The distinct flag lists each country name once, in ascending order.
            cursor = mDb.query(true, LOCATIONS_TABLE, columns, null, null, null, null,
                    LOCATIONS_COL_COUNTRYNAME + " asc", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                countries.add(cursor.getString(0));
                cursor.moveToNext();
            }

        } catch (Exception e) {
            LOG.d("DB", "Location Database Error: " + e.getMessage());
            Toast.makeText(mContext, R.string.db_error, Toast.LENGTH_LONG).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return countries;
    }

    public List<MyLocation> getPlacesForCountry(String country, int pageSize, int currentPage) {
        String selection = LOCATIONS_COL_COUNTRYNAME + "=?";
        String[] selectionArgs = new String[]{country};
        return getPlaces(selection, selectionArgs, pageSize, currentPage);
    }

    /**
     * Unpaged variant that returns every place in the country.
     */
    public List<MyLocation> getPlacesForCountry(String country) {
        String selection = LOCATIONS_COL_COUNTRYNAME + "=?";
        String[] selectionArgs = new String[]{country};
        return getPlaces(selection, selectionArgs, -1, -1);
    }

    public List<MyLocation> getPlacesForKeyword(String key, int pageSize, int currentPage) {
        // Doubling single quotes keeps the key inside the SQL string literal, and each % is
        // escaped with a backslash to match the ESCAPE '\' clause. For example, O'Hare becomes
        // %O''Hare%, which matches any name containing it.
        key = key.replace("'", "''");
        key = key.replace("%", "\\%");
        key = "%" + key + "%";
        String selection = LOCATIONS_COL_PLACENAME + " like '" + key + "' ESCAPE '\\' OR " + LOCATIONS_COL_COUNTRYNAME + " like '" + key + "' ESCAPE '\\'";

        // No selection arguments are passed, because the key is written straight into the clause.
        return getPlaces(selection, null, pageSize, currentPage);
    }

}
