/*
 * Static helpers shared across the app. They cover asset fonts and the zip password, Arabic-Indic
 * digits, and Hijri and Gregorian date strings built with Joda-Time. Prayer times come from jitl,
 * using the location and method saved in preferences: getPrayerTimes chains getPrefs,
 * MyLocation.loadFromPrefs and getMethod. Other helpers handle paths under internal and external
 * app storage, zip extraction (unpackProtectedZip feeds unpackZip), HTTP download on a thread
 * handed to MainService, Java serialization, toasts on MainActivity.instance and connectivity
 * checks. init must run before the static fonts or ZIP_PASS are read.
 */
package com.elteza.muslim.others;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.service.MainService;
import com.elteza.muslim.service.MyNotificationManager;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sourceforge.jitl.DayPrayers;
import net.sourceforge.jitl.Jitl;
import net.sourceforge.jitl.Method;
import net.sourceforge.jitl.Prayer;
import net.sourceforge.jitl.astro.SimpleDate;

import org.joda.time.DateTime;
import org.joda.time.chrono.IslamicChronology;

public class Utils {

    /**
     * arabicChars[d] is the Arabic-Indic form of ASCII digit d, so the array must keep exactly ten
     * entries in order from zero to nine.
     */
    private static char[] arabicChars = {'٠', '١', '٢', '٣', '٤', '٥',
            '٦', '٧', '٨', '٩'};
    /**
     * Null until init runs, then read from the zippass string resource.
     */
    public static String ZIP_PASS;
    public static Typeface tf, tf2, tf3;
    public static final int error = 6;

    public static final int warn = 4;

    public static final int info = 3;

    /**
     * Sets the status bar color
     *
     * @param activity Activity that call this method
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(Activity activity, int color) {
        // Android 5.0 (API 21) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LOG.e("AndroidVersion", "21");
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Fills the three static typefaces and ZIP_PASS from the given context's assets and resources;
     * callers reading those fields before this get null.
     */
    public static void init(Context c) {
        tf = Typeface.createFromAsset(c.getAssets(), "font/test.ttf");
        tf2 = Typeface.createFromAsset(c.getAssets(),
                "font/DolceVitaHeavyBold.ttf");

        tf3 = Typeface.createFromAsset(c.getAssets(), "font/sura.ttf");

        ZIP_PASS = c.getResources().getString(R.string.zippass);
    }

    public static String toArabicNumber(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Only ASCII 0–9 are mapped, so charAt(i) - '0' falls in 0..9, e.g. "12" becomes
            // "١٢". Other characters, other digits included, are copied unchanged.
            if (s.charAt(i) >= '0' && s.charAt(i) <= '9')
                sb.append(arabicChars[s.charAt(i) - '0']);
            else
                sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Names are resolved by resource name, so string resources ar_month_1 through ar_month_12 must
     * exist; index 0 of the result holds month 1.
     */
    public static String[] getHijriMonthNames(Context c) {
        String[] s = new String[12];
        for (int i = 0; i < 12; i++) {
            s[i] = c.getResources().getString(
                    c.getResources().getIdentifier(
                            "ar_month_" + (i + 1), "string",
                            c.getPackageName()));
        }
        return s;
    }

    /**
     * Same instant, with its fields reread in Joda's IslamicChronology in the default time zone.
     */
    public static DateTime getHijriDate(Context c) {
        DateTime dtISO = new DateTime();
        return dtISO.withChronology(IslamicChronology
                .getInstance());
    }

    public static DateTime getHijriDate(Context c, DateTime dtISO) {
        return dtISO.withChronology(IslamicChronology
                .getInstance());
    }

    /**
     * Joins day, month name and year with three spaces each, e.g. day 5 of month 9 in year 1445
     * gives "5", three spaces, the ar_month_9 text, three spaces, "1445"; digits stay ASCII unless
     * passed through toArabicNumber.
     */
    public static String getHijriDateAsString(Context c) {
        DateTime dtISO = new DateTime();
        DateTime dtIslamic = dtISO.withChronology(IslamicChronology
                .getInstance());
        return dtIslamic.getDayOfMonth()
                + "   "
                + c.getResources().getString(
                c.getResources().getIdentifier(
                        "ar_month_" + dtIslamic.getMonthOfYear(),
                        "string", c.getPackageName())) + "   "
                + dtIslamic.getYear();
    }

    /**
     * Same parts as getHijriDateAsString for a given instant, returned as a three-element array of
     * day, month name and year so they can be laid out separately.
     */
    public static String[] getHijriDate2(Context c, DateTime dtISO) {
        DateTime dtIslamic = dtISO.withChronology(IslamicChronology
                .getInstance());
        String[] s = {
                dtIslamic.getDayOfMonth() + "",
                c.getResources().getString(
                        c.getResources().getIdentifier(
                                "ar_month_" + dtIslamic.getMonthOfYear(),
                                "string", c.getPackageName())),
                dtIslamic.getYear() + ""};
        return s;
    }

    /**
     * Numeric form {day, month 1-12, year} in the Islamic calendar; the month value matches the
     * ar_month_ resource suffix.
     */
    public static int[] getHijriDate3(Context c, DateTime dtISO) {
        DateTime dtIslamic = dtISO.withChronology(IslamicChronology
                .getInstance());
        int[] s = {dtIslamic.getDayOfMonth(), dtIslamic.getMonthOfYear(),
                dtIslamic.getYear()};
        return s;
    }

    /**
     * Gregorian day, full month name in the configured locale, and year for the current instant,
     * separated by single spaces.
     */
    public static String getISODate(Context c) {
        DateTime dtISO = new DateTime();
        return dtISO.getDayOfMonth()
                + " "
                + dtISO.toString("MMMM",
                c.getResources().getConfiguration().locale) + " "
                + dtISO.getYear();
    }

    public static String[] getISODate2(Context c, DateTime dtISO) {
        String[] s = new String[3];
        s[0] = dtISO.getDayOfMonth() + "";
        s[1] = dtISO.toString("MMMM",
                c.getResources().getConfiguration().locale);
        // Capitalizes only the first letter because some locales give lowercase month names, e.g.
        // "mars" becomes "Mars"; the month name must be non-empty or charAt(0) throws.
        s[1] = Character.toUpperCase(s[1].charAt(0)) + s[1].substring(1);
        s[2] = dtISO.getYear() + "";
        return s;
    }

    public static Prayer[] getPrayerTimes(Context c, DateTime d) {
        // When loadFromPrefs returns null, no times are computed and the method returns null.
        MyLocation loc = MyLocation.loadFromPrefs(Utils.getPrefs(c), c.getResources().getString(R.string.pref_loc_id));
        // The method preference is stored as a string and parsed here, defaulting to "0", which
        // getMethod treats as automatic when a location exists; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        Method m = getMethod(Integer.valueOf(Utils.getPrefs(c).getString(c.getString(R.string.pref_methods_id), "0")), loc);

        Prayer[] prayers;
        if (loc == null)
            prayers = null;
        else {
            Jitl jitl = new Jitl(loc.convertToAstroLoc(), m);

            // Only the day, month and year fields of d are passed to jitl; its time of day is
            // dropped.
            DayPrayers ptList = jitl.getPrayerTimes(new SimpleDate(d
                    .getDayOfMonth(), d.getMonthOfYear(), d.getYear()));
            prayers = ptList.getPrayers();
        }

        return prayers;
    }

    public static SharedPreferences getPrefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * For callers without a Context: uses MainActivity.instance, and if that call throws, falls
     * back to MainService.instance.
     */
    public static SharedPreferences getPrefs() {
        SharedPreferences prefs;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
        } catch (Exception e) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MainService.instance);
        }
        return prefs;
    }

    public static InputStream getRawRes(Context c, int id) {
        return c.getResources().openRawResource(id);
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened, so callers must check for
     * null.
     */
    public static InputStream getAssetsRes(Context c, String name) {
        InputStream stream = null;
        try {
            stream = c.getAssets().open(name);
        } catch (IOException e) {

        }
        return stream;
    }

    /**
     * Creates files/databases in internal storage when missing and returns its absolute path.
     */
    public static String getDatabasesPath(Context c) {
        File f = new File(c.getFilesDir().getAbsolutePath(), "databases");
        f.mkdirs();
        return f.getAbsolutePath();
    }

    /**
     * Only builds files/books/<bookname>/<filename>; nothing is created or checked.
     */
    public static String getBooksFile(Context c, String bookname, String filename) {
        File f = new File(c.getFilesDir().getAbsolutePath(), "books/" + bookname + "/" + filename);
        return f.getAbsolutePath();
    }

    /**
     * Joins the parts with "/" under the internal files dir, e.g. {"books","q","a.txt"} gives
     * <filesDir>/books/q/a.txt. An empty array leaves the builder empty and deleteCharAt(-1)
     * throws, so at least one part is required.
     */
    public static String getFileUsingPath(Context c, String[] path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path) {
            sb.append(s);
            sb.append("/");
        }
        // remove last slash
        sb.deleteCharAt(sb.length() - 1);
        File f = new File(c.getFilesDir().getAbsolutePath(), sb.toString());
        return f.getAbsolutePath();
    }

    /**
     * Same joining as getFileUsingPath but under external app storage; mkdirs treats every part,
     * the last included, as a folder.
     */
    public static File getExternalFolderUsingPath(Context c, String... path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path) {
            sb.append(s);
            sb.append("/");
        }
        // remove last slash
        sb.deleteCharAt(sb.length() - 1);
        File f = new File(c.getExternalFilesDir(null), sb.toString());
        f.mkdirs();
        return f;
    }

    /**
     * Unlike getExternalFolderUsingPath, nothing is created, so the result can name a file not yet
     * written.
     */
    public static File getExternalFileUsingPath(Context c, String... path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path) {
            sb.append(s);
            sb.append("/");
        }
        // remove last slash
        sb.deleteCharAt(sb.length() - 1);
        return new File(c.getExternalFilesDir(null), sb.toString());
    }

    public static File getExternalFile(Context c, String name) {
        return new File(c.getExternalFilesDir(null), name);
    }

    /**
     * Creates the named folder under external app storage if missing and returns it.
     */
    public static File getExternalFolder(Context c, String name) {
        File f = new File(c.getExternalFilesDir(null), name);
        f.mkdirs();
        return f;
    }

    /**
     * Internal-storage counterpart of getExternalFolder, returning the absolute path instead of
     * the File.
     */
    public static String getFolderInRoot(Context c, String name) {
        File f = new File(c.getFilesDir().getAbsolutePath(), name);
        f.mkdirs();
        return f.getAbsolutePath();
    }

    public static File getFileInRoot(Context c, String file) {
        return new File(c.getFilesDir().getAbsolutePath(), file);
    }

    /**
     * @param path path you want to save to
     */
    public static boolean unpackProtectedZip(String path, InputStream is,
                                             String password) {
        // The wrapped stream goes straight to unpackZip, so the return value, logging and closing
        // of is follow that method.
        ZipDecryptInputStream zdis = new ZipDecryptInputStream(is, password);
        return unpackZip(path, zdis);
    }

    /**
     * Extracts each entry into path and returns true only when the whole archive was read. Any
     * IOException stops extraction, leaves files already written in place and returns false; the
     * stream is closed on both paths.
     */
    public static boolean unpackZip(String path, InputStream is) {
        boolean ret = false;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        try {
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // Canonical form resolves "..", "." and symbolic links before the containment check
            // below.
            File baseDir = new File(path).getCanonicalFile();
            String basePath = baseDir.getPath();
            // The trailing separator keeps a sibling such as /data/outx from passing as inside
            // /data/out.
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                LOG.e("unpackZip", path + "/" + filename);
                File entryFile = new File(path, filename);
                File canonicalEntryFile = entryFile.getCanonicalFile();
                // E.g. base /data/out and entry "../x" resolve to /data/x, which is neither the
                // base nor under /data/out/, so extraction stops with an IOException.
                if (!canonicalEntryFile.equals(baseDir)
                        && !canonicalEntryFile.getPath().startsWith(basePath)) {
                    zis.close();
                    throw new IOException("Zip entry outside target directory: " + filename);
                }
                // Directory entries only create folders. A file entry's parent is not created
                // here, so it must already exist or come from an earlier entry; otherwise
                // FileOutputStream fails and the method returns false.
                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(entryFile);
                try {
                    // Copies in 1024-byte chunks; read returns -1 at the end of the current entry,
                    // not of the whole archive.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }

            zis.close();
            ret = true;
        } catch (IOException e) {
            LOG.e("unpackZip", e.toString());
            try {
                zis.close();
            } catch (IOException e2) {
            }
        }
        return ret;
    }

    /**
     * Writes is to dirPath/name, replacing any existing file; the directory must already exist.
     * Closing bin also closes the caller's stream, and any IOException yields false.
     */
    public static boolean saveFile(String dirPath, String name, InputStream is) {
        boolean ret = false;
        LOG.e("saveFile", "dir:" + dirPath + " file:" + name);
        try {
            BufferedInputStream bin = new BufferedInputStream(is);

            byte[] buffer = new byte[1024];
            int count;
            FileOutputStream fout = new FileOutputStream(new File(dirPath, name));
            try {
                while ((count = bin.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
            } finally {
                fout.close();
                bin.close();
            }
            ret = true;
        } catch (IOException e) {
            LOG.e("saveFile", e.toString());
        }
        return ret;
    }

    /**
     * Callbacks for downloadFile, all called on the download thread, not the UI thread.
     */
    public interface DownloadListener {
        public void Start(InputStream is);

        public void Success();

        public void Fail(int code, String msg);
    }

    /**
     * Should put Internet permission in manifest
     */
    public static Thread downloadFile(final MyNotificationManager.MyNotif notif, final String s,
                                      final DownloadListener l) {
        // The thread is created but not started here; it is handed with notif to
        // MainService.addThread and also returned to the caller.
        Thread t = new Thread() {

            @Override
            public void run() {
                super.run();
                LOG.e("downloadFile", "start " + s);
                HttpURLConnection urlConnection = null;
                try {

                    URL url = new URL(s);

                    urlConnection = (HttpURLConnection) url
                            .openConnection();

                    urlConnection.setRequestMethod("GET");
                    // Only the connect timeout is set, at 10 s.
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.connect();
                    LOG.e("downloadFile",
                            "Server returned HTTP "
                                    + urlConnection.getResponseCode());
                    // Any status other than 200, other 2xx codes included, goes to Fail with the
                    // server's code and message.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        l.Fail(urlConnection.getResponseCode(),
                                urlConnection.getResponseMessage());
                        urlConnection.disconnect();
                    } else {
                        InputStream is = urlConnection.getInputStream();
                        if (is != null) {
                            // Start must consume the stream before returning, since Success
                            // follows and the connection is then disconnected. An exception from
                            // Start or Success lands in the catch and calls Fail(-1, ...), so a
                            // listener can get Fail after Success.
                            l.Start(is);
                            l.Success();
                        } else {
                            l.Fail(-1, "No Stream Found");
                        }
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    l.Fail(-1, e.toString());
                    if (urlConnection != null)
                        urlConnection.disconnect();
                    LOG.e("downloadFile", "error " + e.toString());
                }

                // Runs after the try/catch whichever branch ran, so MainService is told the thread
                // finished on both success and failure.
                MainService.threadFinish();
            }
        };

        MainService.addThread(t, notif);

        return t;
    }

    /**
     * methodId 0 with a location picks a method automatically. Otherwise ids 1 to 7 map to fixed
     * methods, and 0 or any other value gives NONE.
     */
    public static Method getMethod(int methodId, MyLocation loc) {
        final Method m;

        // Branches are tested in order and the first match wins. For example, zone "Africa/Cairo"
        // gives EGYPT_SURVEY and "America/Toronto" gives NORTH_AMERICA. Country "Saudi Arabia"
        // with zone "Asia/Riyadh" gives UMM_ALQURRA, and anything unmatched gives MUSLIM_LEAGUE.
        // Countries match by startsWith, so names must be spelled as here.
        if (loc != null && methodId == 0) {
            String id = loc.getTimeZone().getID();
            String country = loc.getCountryName();
            if (id.startsWith("Africa") || country.startsWith("Syria")
                    || country.startsWith("Lebanon")
                    || country.startsWith("Malaysia")
                    || country.startsWith("Iraq"))
                m = Method.EGYPT_SURVEY;
            else if (id.startsWith("Canada") || id.startsWith("America"))
                m = Method.NORTH_AMERICA;
            else if (country.startsWith("Qatar")
                    || country.startsWith("Kuwait")
                    || country.startsWith("Bahrain")
                    || country.startsWith("Oman")
                    || country.startsWith("Yemen")
                    || country.startsWith("Saudi Arabia")
                    || country.startsWith("United Arab Emirates"))
                m = Method.UMM_ALQURRA;
            else if (country.startsWith("Pakistan")
                    || country.startsWith("Afghanistan")
                    || country.startsWith("Bangladesh")
                    || country.startsWith("India")
                    )
                m = Method.KARACHI_HANAF;
            else
                m = Method.MUSLIM_LEAGUE;
        } else
            switch (methodId) {
                case 0:
                    m = Method.NONE;
                    break;

                case 1:
                    m = Method.EGYPT_SURVEY;
                    break;

                case 2:
                    m = Method.FIXED_ISHAA;
                    break;

                case 3:
                    m = Method.NORTH_AMERICA;
                    break;

                case 4:
                    m = Method.MUSLIM_LEAGUE;
                    break;

                case 5:
                    m = Method.UMM_ALQURRA;
                    break;

                case 6:
                    m = Method.KARACHI_HANAF;
                    break;

                case 7:
                    m = Method.KARACHI_SHAF;
                    break;

                default:
                    m = Method.NONE;
                    break;

            }
        return m;
    }

    /**
     * True only for an active network that is fully connected; a network still connecting counts
     * as false, unlike in isOnline.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Removes every toast of both kinds; any exception is ignored.
     */
    public static void clearMsg() {
        try {
            SuperToast.cancelAllSuperToasts();
            SuperActivityToast.cancelAllSuperActivityToasts();
        } catch (Exception e) {
        }
    }

    /**
     * Cancels every toast, then shows an indeterminate progress toast on MainActivity.instance,
     * styled by Style.getStyle with the fly-in animation; exceptions are swallowed, leaving
     * nothing shown.
     */
    public static void showMsgLoading(int res, int style) {
        try {
            SuperToast.cancelAllSuperToasts();
            SuperActivityToast.cancelAllSuperActivityToasts();
            SuperActivityToast superActivityToast = new SuperActivityToast(
                    MainActivity.instance, SuperToast.Type.PROGRESS, Style.getStyle(
                    style, SuperToast.Animations.FLYIN));
            superActivityToast.setText(MainActivity.instance.getResources()
                    .getString(res));
            superActivityToast.setIndeterminate(true);
            superActivityToast.setDuration(SuperToast.Duration.LONG);
            superActivityToast.setProgressIndeterminate(true);
            superActivityToast.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same loading toast as the resource-id variant, with text given directly.
     */
    public static void showMsgLoading(String s, int style) {
        try {
            SuperToast.cancelAllSuperToasts();
            SuperActivityToast.cancelAllSuperActivityToasts();
            SuperActivityToast superActivityToast = new SuperActivityToast(
                    MainActivity.instance, SuperToast.Type.PROGRESS, Style.getStyle(
                    style, SuperToast.Animations.FLYIN));
            superActivityToast.setText(s);
            superActivityToast.setIndeterminate(true);
            superActivityToast.setDuration(SuperToast.Duration.LONG);
            superActivityToast.setProgressIndeterminate(true);
            superActivityToast.show();
        } catch (Exception e) {
        }
    }

    /**
     * Cancels all toasts first, so only this long plain message stays on screen.
     */
    public static void showMsg(String s, int style) {
        try {
            SuperToast.cancelAllSuperToasts();
            SuperActivityToast.cancelAllSuperActivityToasts();
            SuperToast.create(MainActivity.instance, s, SuperToast.Duration.LONG,
                    Style.getStyle(style, SuperToast.Animations.FLYIN)).show();
        } catch (Exception e) {
        }
    }

    /**
     * Resource-id variant of showMsg, with the text resolved through MainActivity.instance.
     */
    public static void showMsg(int res, int style) {
        try {
            SuperToast.cancelAllSuperToasts();
            SuperActivityToast.cancelAllSuperActivityToasts();
            SuperToast.create(
                    MainActivity.instance,
                    MainActivity.instance.getResources().getString(res),
                    SuperToast.Duration.LONG,
                    Style.getStyle(style, SuperToast.Animations.FLYIN)).show();
        } catch (Exception e) {
        }
    }

    /**
     * Each tap starts a new thread that sets the twelve month names one by one, 2 s apart, on the
     * UI thread, ending on the last. A tap during a run starts another thread, and both then
     * update the view.
     */
    public static void showMonthsName(final TextView tv, final Activity c) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        for (final String ss : getHijriMonthNames(c)) {

                            c.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv.setText(ss);
                                }
                            });

                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                t.start();
            }
        });
    }

    /**
     * Writes o with Java serialization, replacing f's contents; returns false on any exception,
     * including an object that is not Serializable.
     */
    public static boolean serialise(Object o, File f) {
        boolean ret = false;
        try {
            // Serialize the object to disk.
            FileOutputStream fos = new FileOutputStream(f);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(o);
                oos.close();
            } finally {
                fos.close();
            }
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    /* -----------------------
     Function for deserialize
     ------------------------- */
    public static Object deserialise(String path) {
        Object o;
        try {

            // The file stream is closed in the finally block whether or not readObject succeeds;
            // any failure yields null after logging.
            FileInputStream fis = new FileInputStream(path);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                o = ois.readObject();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            LOG.e("deserialise", e.getMessage() + "");
            o = null;
        }

        return o;
    }

    /**
     * Leaves in open so the caller keeps ownership; returns null on any failure.
     */
    public static Object deserialise(InputStream in) {
        Object o;
        try {

            ObjectInputStream ois = new ObjectInputStream(in);
            o = ois.readObject();
        } catch (Exception e) {
            LOG.e("deserialise", e.getMessage() + "");
            o = null;
        }

        return o;
    }

    /**
     * Returns null for a missing file without logging, and null after logging on any read or class
     * error.
     */
    public static Object deserialise(File f) {
        Object o;
        try {
            if (!f.exists()) {
                o = null;
            } else {
                FileInputStream fis = new FileInputStream(f);
                try {
                    ObjectInput input = new ObjectInputStream(
                            new BufferedInputStream(fis));
                    o = input.readObject();
                    input.close();
                } finally {
                    fis.close();
                }
            }
        } catch (Exception e) {
            LOG.e("deserialise", e.getMessage() + "");
            o = null;
        }

        return o;
    }

    /**
     * Result of isOnline, delivered on the UI thread.
     */
    public interface ConnectionListener {
        public void online();

        public void offline();
    }

    /**
     * Checks connectivity on a background thread and posts the result to c's UI thread; a network
     * still connecting counts as online here.
     */
    public static void isOnline(final Activity c, final ConnectionListener l) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                ConnectivityManager cm = (ConnectivityManager) c
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                boolean connected;
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    connected = true;
                } else
                    connected = false;
                final boolean online = connected;

                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (online)
                            l.online();
                        else
                            l.offline();
                    }
                });
            }
        }.start();
    }
}
