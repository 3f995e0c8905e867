/*
 * Manages downloaded Quran text databases in the app's databases folder and reads from whichever
 * one is currently open. The list of known files is a serialised HashSet<File> kept in the root
 * file FILE_NAME; addFile and removeFile update it along with the files themselves. A single
 * shared object holds one open database in bdd. open closes the previous database before opening a
 * new one, and getMetadata, getAyatCount, getAyatBySura and getAya all read from it, so open must
 * be called before them. The metadata-list methods open each file in turn, leaving bdd on the last
 * file tried, or null if that one failed.
 */
package com.elteza.muslim.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import com.elteza.muslim.model.Aya;
import com.elteza.muslim.model.Quran;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SqliteBase {
    /**
     * Keys under which getAllQuranMetadata2 stores its two lists in the SparseArray.
     */
    public static final int FILE_NAMES = 1;
    public static final int QURAN = 2;
    private static final String METADATA_TABLE_NAME = "metadata";
    private static final String TABLE_NAME = "quran";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String LANGUAGE = "language";
    private static final String TRANSLATOR = "translator";
    private static final String LAST_UPDATE = "lastupdate";
    private static final String INDEX_SURA = "sura";
    private static final String INDEX_AYA = "aya";
    private static final String TEXT_AYA = "text";

    /**
     * Created with the first Context passed to getInstance; later Contexts are ignored.
     */
    private static SqliteBase instance;
    private SQLiteDatabase bdd;
    private Context context;

    private static final String FILE_NAME = "ql";

    public static SqliteBase getInstance(Context context) {
        if (instance == null) {
            instance = new SqliteBase(context);
        }

        return instance;
    }

    private SqliteBase(Context context) {
        this.context = context;
    }

    public HashSet<File> getDatabases() {
        // Unchecked cast of the stored set; when nothing can be read, an empty set is returned
        // instead of null.
        HashSet<File> files = (HashSet<File>) Utils.deserialise(Utils.getFileInRoot(context, FILE_NAME));
        return files == null ? new HashSet<File>() : files;
    }

    public void addFile(String name) {
        Object o = Utils.deserialise(Utils.getFileInRoot(context, FILE_NAME));
        HashSet<File> files = (o == null) ? new HashSet<File>() : (HashSet<File>) o;
        // Adding a name already in the set changes nothing, because HashSet ignores the duplicate
        // File.
        files.add(getFile(name));
        Utils.serialise(files, Utils.getFileInRoot(context, FILE_NAME));
    }

    public boolean removeFile(String name) {
        File file = getFile(name);
        if (!file.exists()) {
            return false;
        }
        // Returns false if the file is missing or cannot be deleted. After a deletion, it returns
        // true when no list is stored, and otherwise whether the file was in the list.
        boolean deleted = file.delete();
        if (deleted) {
            Object o = Utils.deserialise(Utils.getFileInRoot(context, FILE_NAME));
            if (o == null) {
                return true;
            }
            HashSet<File> files = (HashSet<File>) o;
            deleted = files.remove(file);
            Utils.serialise(files, Utils.getFileInRoot(context, FILE_NAME));
        }

        return deleted;
    }

    public boolean exists(String name) {
        // Checks the same path that getFile and open use.
        return new File(Utils.getDatabasesPath(context) + "/" + name).exists();
    }

    public Quran getQuranMetadata(String fileName) {
        Quran quran = null;
        // Returns null when the file cannot be opened.
        if (open(fileName)) {
            quran = getMetadata();
        }

        return quran;
    }

    public ArrayList<Quran> getAllQuranMetadata() {
        HashSet<File> files = getDatabases();
        ArrayList<Quran> qurans = new ArrayList<Quran>();
        for (File file : files) {
            // Files that fail to open are skipped; a file whose metadata table is empty adds a
            // null entry.
            if (open(file.getName())) {
                qurans.add(getMetadata());
            }
        }

        return qurans;
    }

    public File getFile(String name) {
        return new File(Utils.getDatabasesPath(context), name);
    }

    /**
     * The two lists are stored under the keys FILE_NAMES and QURAN and are index-aligned: the i-th
     * name belongs to the i-th metadata entry. Files that fail to open are left out of both.
     */
    public SparseArray<List> getAllQuranMetadata2() {
        HashSet<File> files = getDatabases();
        List<Quran> qurans = new ArrayList<Quran>();
        List<String> files2 = new ArrayList<String>();
        SparseArray<List> lists = new SparseArray<List>();
        for (File file : files) {
            if (open(file.getName())) {
                qurans.add(getMetadata());
                files2.add(file.getName());
            }
        }
        lists.append(FILE_NAMES, files2);
        lists.append(QURAN, qurans);

        return lists;
    }

    public boolean open(String name) {
        // Closing first means only one database handle is held at a time; after a failed open, bdd
        // stays null.
        close();
        boolean opened = true;

        try {
            // NO_LOCALIZED_COLLATORS skips setting up the locale collator; because OPEN_READONLY
            // is not given, the file is opened for writing too.
            bdd = SQLiteDatabase.openDatabase(Utils.getDatabasesPath(context) + "/" + name, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            opened = false;
            LOG.e("open db fail", "" + name);
        }

        return opened;
    }

    public long getAyatCount() {
        // Counts every row in the quran table of the database that is currently open.
        SQLiteStatement statement = bdd.compileStatement("SELECT COUNT(*) FROM " + TABLE_NAME);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    public Quran getMetadata() {
        Quran quran = null;
        Cursor c = null;

        try {
            c = bdd.query(METADATA_TABLE_NAME, new String[]{ID, NAME, LANGUAGE, TRANSLATOR, LAST_UPDATE}, null, null, null, null, null);
            // Each row overwrites the same fields, so when there are several rows the last one
            // wins; an empty table returns null.
            if (c.getCount() != 0) {
                quran = new Quran();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    quran.id = c.getString(0);
                    quran.name = c.getString(1);
                    quran.language = c.getString(2);
                    quran.translator = c.getString(3);
                    quran.lastupdate = c.getString(4);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            LOG.e("getMetadata fail", "" + bdd.getPath());
            // On a read error a blank Quran is returned instead of null, which callers can tell
            // apart from an empty table.
            quran = new Quran();
        } finally {
            if (c != null)
                c.close();
        }

        return quran;
    }

    public List<Aya> getAyatBySura(int sura, int aya) {
        // Returns the given aya and every later one in the sura; for example, sura 2 with aya 255
        // gives 255 onward, in the order the query returns them.
        Cursor c = bdd.query(TABLE_NAME, new String[]{INDEX_AYA, TEXT_AYA}, INDEX_SURA + "=" + sura + " and " + INDEX_AYA + " >= " + aya, null, null, null, null);
        return cursorToAya(c);
    }

    /**
     * Returns null when the sura has no such aya.
     */
    public Aya getAya(int sura, int aya) {
        Cursor c = bdd.query(TABLE_NAME, new String[]{INDEX_AYA, TEXT_AYA}, INDEX_SURA + "=" + sura + " and " + INDEX_AYA + " = " + aya, null, null, null, null);
        List<Aya> ayat = cursorToAya(c);
        // If several rows match, only the first one is returned.
        return ayat == null ? null : ayat.get(0);
    }

    private List<Aya> cursorToAya(Cursor c) {
        List<Aya> ayat = null;

        // An empty result gives null, not an empty list, and the cursor is closed in both cases.
        if (c.getCount() != 0) {
            ayat = new ArrayList<Aya>();
            Aya aya;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                aya = new Aya(c.getInt(0), c.getString(1));
                ayat.add(aya);
                c.moveToNext();
            }
        }
        c.close();

        return ayat;
    }

    public void close() {
        if (bdd != null) {
            bdd.close();
            bdd = null;
        }
    }

    public SQLiteDatabase getBDD() {
        return bdd;
    }
}
