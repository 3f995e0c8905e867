/*
 * Exercises places, settings, prayer times, the home countdown, prayer alarms and the qibla
 * compass, driving them through taps from MainActivity. Helpers play the user's part (menu,
 * tapSetting, tapRow, pickInDialog) and the host's part (started builds the activity the app asked
 * Robolectric to start). Expected times come independently from the adhan library and are compared
 * with the screen text, while rule tests call Utils and MyLocation directly. Tests that shift the
 * device zone rely on restoreZone to put both the java.util and Joda defaults back after each
 * test.
 */
package com.elteza.muslim;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.elteza.muslim.fragment.pref.MyLocationListActivity;
import com.elteza.muslim.fragment.pref.PrayerOffsetListActivity;
import com.elteza.muslim.others.CustomTypefaceSpan;
import com.elteza.muslim.others.MyLocation;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.service.EventTime;
import com.elteza.muslim.service.MyAlarmManager;
import com.elteza.muslim.service.MyPrayerEventManager;
import com.elteza.muslim.sqlite.LocationDatabase;

import net.sourceforge.jitl.Method;
import net.sourceforge.jitl.Prayer;
import net.sourceforge.jitl.astro.Location;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Places, settings, prayer times, the home countdown and the qibla compass (jobs 2, 3, 5, 10). */
@RunWith(RobolectricTestRunner.class)
public class PrayerPlacesTest {

    /**
     * Row order fajr to isha, indexed 0 to 5 like the times from expected.
     */
    private static final int[] ROWS = {R.id.fajr, R.id.shuruq, R.id.dhuhr, R.id.asr, R.id.maghrib, R.id.isha};
    /**
     * Indexed by EventTime.code; e.g. code 0 gives "Dawn in ", the label the home screen shows
     * before fajr.
     */
    private static final String[] DF = {"Dawn", "Sunrise", "Noon", "Afternoon", "Sunset", "Night"};

    /**
     * JUnit makes a new instance for each test, so both zones are captured before that test
     * changes them.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();

    @After
    public void restoreZone() {
        // Both defaults are restored because deviceClockAt changes both of them.
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    // ---- helpers: the user's taps, and the host's part ----

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ActivityController<MainActivity> quiet() {
        // Written to the default preferences before launch, so the rating dialog never opens over
        // the screens under test.
        prefs().edit().putLong("pref_app_rated", MainActivity.RTA_NEVER).commit();
        return Host.launch(null);
    }

    private static Fragment content(MainActivity a) {
        return a.getFragmentManager().findFragmentByTag("content");
    }

    private static void menu(MainActivity a, int pos) {
        ((ListView) a.findViewById(R.id.menu_drawer)).performItemClick(null, pos, pos);
        // The idle lets the fragment transaction for the chosen screen run, so content() returns
        // the new fragment.
        Host.idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String time(View screen, int row) {
        return text(screen.findViewById(ROWS[row]), R.id.salattime);
    }

    /** Settings, then a tap on the row of the preference with that key. */
    private static void tapSetting(MainActivity a, int key) {
        // Menu position 6 opens PrefsFragment, whose list holds the preferences.
        menu(a, 6);
        ListView lv = (ListView) content(a).getView().findViewById(android.R.id.list);
        ListAdapter ad = lv.getAdapter();
        // Rows that are not Preferences are skipped, and the first row whose key matches is
        // clicked; no match fails the test.
        for (int i = 0; i < ad.getCount(); i++)
            if (ad.getItem(i) instanceof Preference && a.getString(key).equals(((Preference) ad.getItem(i)).getKey())) {
                lv.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        fail("no setting " + a.getString(key));
    }

    /** The host starts the activity the app asked for. */
    private static <T extends Activity> T started(Class<T> c) {
        // Robolectric records the app's startActivity instead of launching it; this takes the next
        // recorded intent, checks its class and builds the activity with that intent.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        T activity = Robolectric.buildActivity(c, i).setup().get();
        assertTrue("title shown", activity.getActionBar().isShowing());
        return activity;
    }

    private static void tapRow(ListView lv, String label) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        fail("no row " + label);
    }

    /** Settings > place: countries, then places, a tap saves. */
    private static MyLocationListActivity choosePlace(MainActivity a, String country, String place) {
        // The first tap replaces the countries with that country's places in the same ListView;
        // the second tap saves the place.
        tapSetting(a, R.string.pref_loc_id);
        MyLocationListActivity list = started(MyLocationListActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.list);
        tapRow(lv, country);
        tapRow(lv, place);
        return list;
    }

    private static void pickInDialog(int pos) {
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // More than one child shows the dialog's list has been laid out before its row is clicked.
        assertTrue("rows laid out", lv.getChildCount() > 1);
        lv.performItemClick(null, pos, pos);
        Host.idle();
    }

    /** Sets the device's zone so that its clock reads about hh:mm now. */
    private static void deviceClockAt(int hh, int mm) {
        long now = System.currentTimeMillis();
        // The offset in minutes brings local time to hh:mm. E.g. at 22:30 UTC (1350) with target
        // 01:00 (60): floorMod(60 − 1350, 1440) = 150, so +2:30; any r over 840 (+14 h) is taken
        // one day back, keeping the offset in −10 h to +14 h.
        int r = Math.floorMod(hh * 60 + mm - (int) (now / 60000 % 1440), 1440);
        if (r > 840)
            r -= 1440;
        // Both the java.util and the Joda default zones are set, so the two clocks agree with each
        // other.
        TimeZone.setDefault(new SimpleTimeZone(r * 60000, "device"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis(r * 60000));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        // The alarm Robolectric reports as the next one scheduled.
        return alarms().peekNextScheduledAlarm();
    }

    /** The six times adhan gives for a place, a date and a method, at the zone's offset now. */
    private static String[] expected(double lat, double lon, String tz, DateTime d, CalculationMethod m) {
        // The zone's offset is taken at this moment and used for every date d, so the same offset
        // also serves yesterday and tomorrow.
        PrayerTimes t = new PrayerTimes(new Coordinates(lat, lon),
                new DateComponents(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth()), m.getParameters());
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        f.setTimeZone(new SimpleTimeZone(TimeZone.getTimeZone(tz).getOffset(System.currentTimeMillis()), "place"));
        Date[] all = {t.fajr, t.sunrise, t.dhuhr, t.asr, t.maghrib, t.isha};
        String[] s = new String[6];
        for (int i = 0; i < 6; i++)
            s[i] = f.format(all[i]);
        return s;
    }

    private static MyLocation place(String country, String name) {
        // Needs a launched activity, since MainActivity.instance supplies the context for
        // LocationDatabase.
        for (MyLocation l : LocationDatabase.getInstance(MainActivity.instance).getPlacesForCountry(country))
            if (l.getPlaceName().equals(name))
                return l;
        throw new AssertionError(name);
    }

    // ---- the jobs, as a user reaches them from MainActivity ----

    @Test
    public void choosingAPlaceShowsItOnHomeWithTheCountdown() {
        MainActivity a = quiet().get();
        View home = content(a).getView();
        // Before any place is chosen, home shows "---" and hides the countdown.
        assertEquals("---", text(home, R.id.loc));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.nptime).getVisibility());

        tapSetting(a, R.string.pref_loc_id);
        MyLocationListActivity list = started(MyLocationListActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.list);
        // Fourteen countries with Algeria first; after tapping Egypt the same list holds its two
        // places, with Alexandria first.
        assertEquals(14, lv.getAdapter().getCount());
        assertEquals("Algeria", lv.getAdapter().getItem(0));
        tapRow(lv, "Egypt");
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Alexandria", lv.getAdapter().getItem(0).toString());
        tapRow(lv, "Cairo");
        // Tapping a place finishes the list activity.
        assertTrue(list.isFinishing());

        menu(a, 0);
        home = content(a).getView();
        assertEquals("Egypt-Cairo", text(home, R.id.loc));
        EventTime next = MyPrayerEventManager.getNextPrayer();
        assertEquals(DF[next.code] + " in ", text(home, R.id.nplabel));
        String[] hm = text(home, R.id.nptime).split(":");
        long shown = Long.parseLong(hm[0]) * 60 + Long.parseLong(hm[1]);
        // The hh:mm text becomes minutes (e.g. "02:15" → 135) and may differ from next.time / 60
        // by one minute, to allow for rounding and time passing between the two reads.
        assertTrue(shown + " vs " + next.time, Math.abs(shown - next.time / 60) <= 1);
    }

    @Test
    public void prayerTimesShowsTheSixTimesOfEachDay() {
        MainActivity a = quiet().get();
        menu(a, 3);
        View screen = content(a).getView();
        for (int i = 0; i < 6; i++)
            assertEquals("---", time(screen, i));
        assertEquals("---", text(screen, R.id.tz));
        assertEquals("---", text(screen, R.id.remain));

        choosePlace(a, "United Kingdom", "London");
        menu(a, 3);
        screen = content(a).getView();
        assertEquals("United Kingdom-London", text(screen, R.id.tz));
        // today follows the Joda default zone, which this test leaves unchanged.
        DateTime today = new DateTime();
        // United Kingdom: Muslim World League; London's clock as it is today (no DST in winter)
        assertEquals(String.join(" ", expected(51.50853, -0.12574, "Europe/London", today, CalculationMethod.MUSLIM_WORLD_LEAGUE)),
                String.join(" ", new String[]{time(screen, 0), time(screen, 1), time(screen, 2), time(screen, 3), time(screen, 4), time(screen, 5)}));
        assertTrue(text(screen, R.id.remain).startsWith(DF[MyPrayerEventManager.getNextPrayer().code] + " in "));

        // next moves one day forward and the day number follows; two prev clicks then land one day
        // before today.
        screen.findViewById(R.id.next).performClick();
        assertEquals("" + today.plusDays(1).getDayOfMonth(), text(screen, R.id.day));
        assertEquals(expected(51.50853, -0.12574, "Europe/London", today.plusDays(1), CalculationMethod.MUSLIM_WORLD_LEAGUE)[4], time(screen, 4));
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("" + today.minusDays(1).getDayOfMonth(), text(screen, R.id.day));
        assertEquals(expected(51.50853, -0.12574, "Europe/London", today.minusDays(1), CalculationMethod.MUSLIM_WORLD_LEAGUE)[0], time(screen, 0));
    }

    @Test
    public void anOffsetOfFifteenOnFajrMovesItsAlarm() {
        // With the device clock at 01:00, the next prayer, and so the next alarm, is fajr (code
        // 0), as the assertion below shows.
        deviceClockAt(1, 0);
        MainActivity a = quiet().get();
        choosePlace(a, "Saudi Arabia", "Makkah");
        ShadowAlarmManager.ScheduledAlarm before = alarm();
        assertEquals(0, shadowOf(before.operation).getSavedIntent().getIntExtra(MyAlarmManager.EVENT_CODE, -1));

        tapSetting(a, R.string.pref_offset_title);
        PrayerOffsetListActivity offsets = started(PrayerOffsetListActivity.class);
        ListView lv = (ListView) offsets.findViewById(R.id.list);
        // Row 0 is fajr; its click opens 121 offset values, in which position 75 shows "15", so
        // position p stands for p − 60 and the list runs from −60 to +60.
        lv.performItemClick(null, 0, 0);
        assertEquals(121, lv.getAdapter().getCount());
        lv.performItemClick(null, 75, 75);
        // Once a value is picked, the list returns to the six prayers with fajr's offset shown.
        assertEquals(6, lv.getAdapter().getCount());
        assertEquals("15", text(lv.getAdapter().getView(0, null, lv), R.id.text2));

        ShadowAlarmManager.ScheduledAlarm after = alarm();
        assertEquals(0, shadowOf(after.operation).getSavedIntent().getIntExtra(MyAlarmManager.EVENT_CODE, -1));
        long moved = after.triggerAtTime - before.triggerAtTime;
        // Fifteen minutes is 900000 ms; a 5 s margin allows for time passing between the two
        // scheduling runs.
        assertTrue("moved " + moved, Math.abs(moved - 15 * 60000) < 5000);
    }

    @Test
    public void settingsChangeMethodDigitsClockAndPrayerNames() {
        MainActivity a = quiet().get();
        choosePlace(a, "Egypt", "Cairo");
        menu(a, 3);
        View screen = content(a).getView();
        String[] egypt = new String[6];
        for (int i = 0; i < 6; i++)
            egypt[i] = time(screen, i);

        tapSetting(a, R.string.pref_methods_id);
        pickInDialog(5); // Umm al-Qura: other fajr and isha angles, same asr
        // These two taps toggle the digits and clock preferences; their effects are checked on the
        // home and prayer times screens below.
        tapSetting(a, R.string.pref_number_id);
        tapSetting(a, R.string.pref_clock_am_mode_id);
        tapSetting(a, R.string.pref_sura_name_id);
        pickInDialog(0); // ar
        // The method list stores its position as a string, so row 5 saves "5", and the names list
        // stores "ar".
        assertEquals("5", prefs().getString("pref_methods", null));
        assertEquals("ar", prefs().getString("pref_sura_name", null));

        menu(a, 3);
        screen = content(a).getView();
        assertNotEquals(egypt[0], time(screen, 0));
        assertEquals(egypt[3], time(screen, 3));
        assertNotEquals(egypt[5], time(screen, 5));
        assertEquals("الفجر", text(screen.findViewById(R.id.fajr), R.id.salatname));
        // Times are drawn in the shared typeface Utils.tf once Arabic digits are on.
        assertSame(Utils.tf, ((TextView) screen.findViewById(R.id.fajr).findViewById(R.id.salattime)).getTypeface());

        menu(a, 0);
        View home = content(a).getView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ampm).getVisibility());
        // With Arabic names the countdown label ends in an Arabic word instead of " in ".
        assertTrue(text(home, R.id.nplabel).endsWith(" بعد "));
        CharSequence countdown = ((TextView) home.findViewById(R.id.nptime)).getText();
        // Exactly one CustomTypefaceSpan covers the first five characters of the countdown text.
        assertEquals(1, ((Spanned) countdown).getSpans(0, 5, CustomTypefaceSpan.class).length);
    }

    @Test
    public void theArabicLanguageSettingShowsArabicAfterRecreate() {
        ActivityController<MainActivity> c = quiet();
        // The language preference is stored at once but applies only after the activity is
        // recreated.
        tapSetting(c.get(), R.string.pref_app_ar_lang_id);
        assertTrue(prefs().getBoolean("pref_app_ar_lang", false));
        c.recreate();
        Host.idle();
        MainActivity a = c.get();
        ListView menu = (ListView) a.findViewById(R.id.menu_drawer);
        assertEquals("الرئيسية", menu.getAdapter().getItem(0));
        assertEquals("مواقيت الصلاة", menu.getAdapter().getItem(3));
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.getWindow().getDecorView().getLayoutDirection());
        menu(a, 0);
        // Even under a right-to-left layout the clock digits keep their left-to-right order.
        assertTrue("clock left to right", a.findViewById(R.id.h1).getLeft() < a.findViewById(R.id.s2).getLeft());
        assertEquals("محرم", a.getString(R.string.ar_month_1));
    }

    @Test
    public void theCompassTurnsTowardCairosQibla() throws Exception {
        MainActivity a = quiet().get();
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager lists no orientation sensor until one is added, and it is
        // added before the compass screen opens.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(orientation);
        choosePlace(a, "Egypt", "Cairo");
        menu(a, 4);
        View image = content(a).getView().findViewById(R.id.compass);
        // The target angle is read from RotateAnimation's private mToDegrees.
        java.lang.reflect.Field to = RotateAnimation.class.getDeclaredField("mToDegrees");
        to.setAccessible(true);

        // facing north, the image turns clockwise to the qibla, about 136 degrees from north
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{0, 0, 0}).build());
        // Azimuth 0 means facing north, so the rotation equals the qibla bearing of about 136
        // degrees.
        assertEquals(136.0, to.getFloat(image.getAnimation()), 1.0);
        // facing east, it lies 46 degrees to the right
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{90, 0, 0}).build());
        // With azimuth 90, the rotation is 136 − 90 = 46 degrees.
        assertEquals(46.0, to.getFloat(image.getAnimation()), 1.0);

        menu(a, 0);
        // Leaving the compass must unregister its sensor listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void theMethodFollowsThePlaceUnlessOneIsChosen() {
        Host.launchQuiet();
        // A method of 0 follows the place's country, so Malaysia also maps to EGYPT_SURVEY.
        assertEquals(Method.EGYPT_SURVEY, Utils.getMethod(0, place("Egypt", "Cairo")));
        assertEquals(Method.EGYPT_SURVEY, Utils.getMethod(0, place("Malaysia", "Kuala Lumpur")));
        assertEquals(Method.NORTH_AMERICA, Utils.getMethod(0, place("United States", "Chicago")));
        assertEquals(Method.UMM_ALQURRA, Utils.getMethod(0, place("Saudi Arabia", "Medina")));
        assertEquals(Method.UMM_ALQURRA, Utils.getMethod(0, place("United Arab Emirates", "Dubai")));
        assertEquals(Method.KARACHI_HANAF, Utils.getMethod(0, place("Pakistan", "Lahore")));
        assertEquals(Method.MUSLIM_LEAGUE, Utils.getMethod(0, place("France", "Paris")));
        // A non-zero choice such as 7 overrides the place's own method.
        assertEquals(Method.KARACHI_SHAF, Utils.getMethod(7, place("Egypt", "Cairo")));
        // With no place, the result is NONE whatever method is chosen.
        assertEquals(Method.NONE, Utils.getMethod(0, null));
        assertEquals(Method.NONE, Utils.getMethod(99, null));
    }

    @Test
    public void thePlaceClockKeepsHalfHoursAndCountsDaylightTimeOnlyWhileItIsInEffect() {
        // London or Sydney is off daylight time whatever the season; Kolkata is 5:30 ahead
        for (String id : new String[]{"Europe/London", "Australia/Sydney", "Africa/Cairo", "Asia/Kolkata"}) {
            MyLocation l = new MyLocation();
            l.setTimeZone(TimeZone.getTimeZone(id));
            // convertToAstroLoc splits the zone's current offset into gmtDiff and dst, and their
            // sum must equal it exactly in hours, e.g. 5.5 for Kolkata.
            Location astro = l.convertToAstroLoc();
            assertEquals(id, TimeZone.getTimeZone(id).getOffset(System.currentTimeMillis()) / 3600000.0,
                    astro.getGmtDiff() + astro.getDst(), 0);
        }
    }

    @Test
    public void onlyAsciiDigitsBecomeArabicDigits() {
        // Each ASCII digit maps to its Arabic-Indic digit, and the colon is kept.
        assertEquals("١٢:٠٥", Utils.toArabicNumber("12:05"));
        assertEquals("١٢ ٣", Utils.toArabicNumber("١٢ 3")); // converted once already
    }

    @Test
    public void aPlaceIsSavedAndReadBack() {
        Host.launchQuiet();
        // Nothing has been saved under the key yet, so loading gives null.
        assertNull(MyLocation.loadFromPrefs(prefs(), "pref_loc"));
        place("United States", "New York").saveToPrefs(prefs(), "pref_loc");
        MyLocation back = MyLocation.loadFromPrefs(prefs(), "pref_loc");
        assertEquals("New York", back.getPlaceName());
        // For New York, the state name equals the place name.
        assertEquals("New York", back.getStateName());
        assertEquals("United States", back.getCountryName());
        assertEquals("America/New_York", back.getTimeZone().getID());
        Location astro = back.convertToAstroLoc();
        // Latitude and longitude survive the save and load to 1e-9 degrees.
        assertEquals(40.71427, astro.getDegreeLat(), 1e-9);
        assertEquals(-74.00597, astro.getDegreeLong(), 1e-9);
    }
}
