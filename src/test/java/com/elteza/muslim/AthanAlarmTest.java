/*
 * Checks prayer alarms, the athan chooser with downloads and previews, notifications, and the
 * download queue against the real app under Robolectric. clockAt moves the default time zone so
 * that the clock sits a chosen number of seconds from a prayer, and ids gives each prayer's second
 * of the day as the app computes it. assertAlarm then compares the pending alarm with these
 * values. keepZone and restoreZone bracket every test because clockAt changes the process-wide
 * default zones of both java.util and Joda-Time.
 */
package com.elteza.muslim;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elteza.muslim.fragment.pref.MyLocationListActivity;
import com.elteza.muslim.fragment.pref.PrefsFragment;
import com.elteza.muslim.fragment.prayertimes.PrayerTimesFragment;
import com.elteza.muslim.fragment.reader.ReaderFragment;
import com.elteza.muslim.model.Athan;
import com.elteza.muslim.others.MyLoading;
import com.elteza.muslim.others.MyLocation;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.service.EventTime;
import com.elteza.muslim.service.MainService;
import com.elteza.muslim.service.MyAlarmManager;
import com.elteza.muslim.service.MyNotificationManager;
import com.elteza.muslim.service.MyPrayerEventManager;
import com.elteza.muslim.service.MyReceiver;
import com.elteza.muslim.sqlite.LocationDatabase;

import net.sourceforge.jitl.Prayer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 (athan), 4 and 11: prayer alarms, the athan choice with a download, notifications. */
@RunWith(RobolectricTestRunner.class)
public class AthanAlarmTest {

    /**
     * Indexes into ids, and the same numbers the receiver is given as EVENT_CODE.
     */
    static final int FAJR = 0, MAGHRIB = 4, ISHA = 5;
    private TimeZone zone;
    private DateTimeZone jodaZone;

    @Before
    public void keepZone() {
        Host.reset();
        // Saved so that restoreZone can undo clockAt.
        zone = TimeZone.getDefault();
        jodaZone = DateTimeZone.getDefault();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Seconds since midnight of the six prayers (offsets included) on today + days, as the app computes them. */
    static long[] ids(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // The prayer times of that date. The offset preference is in minutes, so isha at 19:12:00
        // with pref_offset_isha 10 gives 69120 + 600 = 69720.
        Prayer[] p = Utils.getPrayerTimes(app(), new DateTime(c.getTimeInMillis()));
        String[] k = {"fajr", "shuruq", "dhuhr", "asr", "maghrib", "isha"};
        long[] ids = new long[6];
        for (int i = 0; i < 6; i++)
            ids[i] = p[i].getHour() * 3600 + p[i].getMinute() * 60 + p[i].getSecond()
                    + Utils.getPrefs(app()).getInt("pref_offset_" + k[i], 0) * 60;
        return ids;
    }

    /**
     * Sets the device's zone so that its clock reads prayer's time plus delta seconds, on the UTC
     * date (the second pass computes the times for that date).
     */
    static void clockAt(int prayer, int delta) {
        // The first pass computes times for the date in the old zone. The second repeats this for
        // the UTC date that the new zone shows, since prayer times shift a little from day to day.
        for (int pass = 0; pass < 2; pass++) {
            // off makes the local time of day equal the target. For example, UTC 10:00:00 is 36000
            // s and 10 minutes before a 19:00:00 isha is 67800 s, so off is 31800 s and the local
            // clock reads 18:50:00 on the UTC date.
            long off = ids(0)[prayer] + delta - System.currentTimeMillis() / 1000 % 86400;
            TimeZone tz = new SimpleTimeZone((int) off * 1000, "Test");
            TimeZone.setDefault(tz);
            DateTimeZone.setDefault(DateTimeZone.forOffsetMillis((int) off * 1000));
        }
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Asserts the pending prayer alarm is for prayer code at its time, days after today. */
    static void assertAlarm(int code, int days) {
        // Only the earliest pending alarm is checked.
        ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        assertNotNull(a);
        // The alarm's intent carries the prayer's code.
        assertEquals(code, shadowOf(a.operation).getSavedIntent().getIntExtra(MyAlarmManager.EVENT_CODE, -1));
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(a.triggerAtTime);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), t.get(Calendar.DAY_OF_YEAR));
        // the app reads the clock before computing the times, so the alarm may be set a second late
        long late = t.get(Calendar.HOUR_OF_DAY) * 3600 + t.get(Calendar.MINUTE) * 60 + t.get(Calendar.SECOND) - ids(days)[code];
        assertTrue("late " + late, late >= 0 && late <= 2);
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Saves Cairo as the place. */
    static void savePlace() {
        // Cairo is found by name among Egypt's places and stored under pref_loc, as the settings
        // list would store it.
        for (MyLocation l : LocationDatabase.getInstance(app()).getPlacesForCountry("Egypt"))
            if (l.getPlaceName().equals("Cairo"))
                l.saveToPrefs(Utils.getPrefs(app()), "pref_loc");
    }

    static int indexOfText(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (text.equals(lv.getAdapter().getItem(i).toString()))
                return i;
        // Fails with the missing text as the message.
        throw new AssertionError(text);
    }

    static PrayerTimesFragment openPrayerTimes(MainActivity a) {
        ListView menu = (ListView) a.findViewById(R.id.menu_drawer);
        // Drawer position 3 is the prayer times screen.
        menu.performItemClick(null, 3, 3);
        Host.idle();
        return (PrayerTimesFragment) a.getFragmentManager().findFragmentByTag("content");
    }

    static ListView athanDialog(MainActivity a, int row) {
        a.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (ListView) d.findViewById(R.id.listView);
    }

    static void tap(ListView lv, int pos) {
        // The row is built by getView rather than taken from a laid-out child, so any position can
        // be tapped.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        Host.idle();
    }

    static int icon(MainActivity a, int row) {
        ImageView v = (ImageView) a.findViewById(row).findViewById(R.id.salatvol);
        // Returns 0 when the row shows no volume icon.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placeSetsTheNextPrayersAlarmWhichNotifiesAndRollsOn() {
        savePlace();
        // Cairo is saved first so that ids can compute its times, then removed so the app starts
        // without a place and sets no alarm.
        clockAt(ISHA, -600);
        Utils.getPrefs(app()).edit().remove("pref_loc").commit();
        MainActivity a = Host.launchQuiet();
        assertNull(alarms().peekNextScheduledAlarm());
        // the user picks a place in the settings: Egypt, then Cairo
        ((ListView) a.findViewById(R.id.menu_drawer)).performItemClick(null, 6, 6);
        Host.idle();
        PrefsFragment prefs = (PrefsFragment) a.getFragmentManager().findFragmentByTag("content");
        // The first preference row opens the place list, which is then built from the intent
        // MainActivity started.
        prefs.getPreferenceScreen().onItemClick(null, null, 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivity();
        MyLocationListActivity places = Robolectric.buildActivity(MyLocationListActivity.class, pick).setup().get();
        ListView lv = (ListView) places.findViewById(R.id.list);
        tap(lv, indexOfText(lv, "Egypt"));
        tap(lv, indexOfText(lv, "Cairo"));
        assertEquals("Cairo", MyLocation.loadFromPrefs(Utils.getPrefs(app()), "pref_loc").getPlaceName());
        assertTrue(places.isFinishing());
        // Choosing a place schedules the next prayer, isha, 10 minutes ahead.
        assertAlarm(ISHA, 0);
        // isha's athan: default sound
        openPrayerTimes(a);
        tap(athanDialog(a, R.id.isha), 2);
        assertEquals(R.drawable.beep, icon(a, R.id.isha));

        clockAt(ISHA, 60);
        // One minute after isha the alarm fires. Its notification uses the default sound, and the
        // next alarm is tomorrow's fajr.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Host.idle();
        Notification n = notifications().get(0);
        assertEquals(app().getString(R.string.time_for_isha), shadowOf(n).getContentText().toString());
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
        assertAlarm(FAJR, 1);
    }

    static int indexOf(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (name.equals(((Athan) lv.getAdapter().getItem(i)).name))
                return i;
        throw new AssertionError(name);
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not at its superclasses.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so the helper can be used inside lambdas.
            throw new RuntimeException(e);
        }
    }

    static MyLoading speaker(ListView lv, int pos) {
        return (MyLoading) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.loading);
    }

    /**
     * Taps an athan's speaker; once the app's thread has made the player and set its listeners,
     * lets its preparation (1 s) end and checks that it plays with the stop icon shown.
     */
    static MediaPlayer preview(PrayerTimesFragment f, MyLoading speaker) {
        Object before = field(f, "mp");
        speaker.performClick();
        // A new player differs from the one saved before the click, and a set completion listener
        // shows the app has finished setting it up.
        Host.waitFor(() -> field(f, "mp") != before
                && shadowOf((MediaPlayer) field(f, "mp")).getOnCompletionListener() != null);
        // Advances the main looper past the one-second preparation set by the media info provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.stop, field(speaker, "res"));
        MediaPlayer mp = (MediaPlayer) field(f, "mp");
        assertTrue(mp.isPlaying());
        return mp;
    }

    static Notification posted(String text) {
        for (Notification n : notifications())
            if (text.equals(shadowOf(n).getContentText().toString()))
                return n;
        return null;
    }

    static boolean checked(ListView lv, int pos) {
        // The chosen athan's row shows its icon.
        return lv.getAdapter().getView(pos, null, lv).findViewById(R.id.icon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void athanDownloadsIsChosenPreviewedAndUsedByTheNextNotification() {
        Host.serve();
        MainActivity a = Host.launchQuiet();
        savePlace();
        PrayerTimesFragment f = openPrayerTimes(a);
        ListView lv = athanDialog(a, R.id.maghrib);
        // Row 0 is "no notification" and is chosen by default.
        assertEquals(app().getString(R.string.noNotification), ((Athan) lv.getAdapter().getItem(0)).name);
        assertTrue(checked(lv, 0));
        int pos = indexOf(lv, "athan_short.ogg");
        assertTrue(pos >= 3);
        tap(lv, pos);
        // A value longer than one character is a file path rather than one of the codes "0", "1"
        // or "2".
        Host.waitFor(() -> Utils.getPrefs(app()).getString("maghribathan", "0").length() > 1);
        File file = new File(Utils.getPrefs(app()).getString("maghribathan", null));
        // The downloaded file must match the stub file's length.
        assertEquals(new File("stubs/content/athan/athan_short.ogg").length(), file.length());
        assertEquals(R.drawable.volume_on, icon(a, R.id.maghrib));
        assertNotNull(posted(app().getString(R.string.downloadOK) + ": athan_short.ogg"));
        // a downloaded athan is chosen at once for another prayer
        tap(athanDialog(a, R.id.isha), pos);
        assertEquals(file.getPath(), Utils.getPrefs(app()).getString("ishaathan", null));
        assertEquals(R.drawable.volume_on, icon(a, R.id.isha));

        // chosen now; its speaker previews the local file
        lv = athanDialog(a, R.id.maghrib);
        assertTrue(checked(lv, pos));
        // Every data source reports a 60 s duration and a 1 s preparation.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
        MyLoading local = speaker(lv, pos);
        MediaPlayer mp = preview(f, local);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(mp).getDataSource());
        // another athan's speaker stops it and streams that one's link; a second tap stops that
        int other = indexOf(lv, "athan_makkah.ogg");
        MyLoading remote = speaker(lv, other);
        MediaPlayer mp2 = preview(f, remote);
        // The first player is released when the second starts, and its speaker returns to the
        // volume icon.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertEquals(R.drawable.volume_on, field(local, "res"));
        assertEquals(DataSource.toDataSource(((Athan) lv.getAdapter().getItem(other)).links[0]), shadowOf(mp2).getDataSource());
        // A second tap on the playing speaker stops and releases its player.
        remote.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp2).getState());
        assertEquals(R.drawable.volume_on, field(remote, "res"));

        // Delivering maghrib's event directly to the receiver posts its notification with the
        // downloaded file as the sound.
        new MyReceiver().onReceive(app(), new Intent().putExtra(MyAlarmManager.EVENT_CODE, MAGHRIB));
        assertEquals(Uri.fromFile(file), posted(app().getString(R.string.time_for_maghrib)).sound);
    }

    @Test
    public void notificationsOpenTheScreenTheirCodeSays() {
        Host.serve();
        MainActivity a = Host.launchQuiet();
        savePlace();
        openPrayerTimes(a);
        // a download that fails: its notification carries the code 1 (reader)
        ListView lv = athanDialog(a, R.id.fajr);
        // This athan's download fails.
        tap(lv, indexOf(lv, "athan_missing.ogg"));
        String failed = app().getString(R.string.downloadKO) + ": athan_missing.ogg";
        Host.waitFor(() -> posted(failed) != null);
        // The failed choice leaves the preference at "0" and shows no icon.
        assertEquals("0", Utils.getPrefs(app()).getString("fajrathan", "0"));
        assertEquals(0, icon(a, R.id.fajr));
        // A silent notification for fajr, so the receiver posts one.
        Utils.getPrefs(app()).edit().putString("fajrathan", "1").commit();
        new MyReceiver().onReceive(app(), new Intent().putExtra(MyAlarmManager.EVENT_CODE, FAJR));
        Notification prayer = posted(app().getString(R.string.time_for_fajr));

        Notification[] tapped = {posted(failed), prayer};
        Class<?>[] screens = {ReaderFragment.class, PrayerTimesFragment.class};
        for (int i = 0; i < 2; i++) {
            // Each notification's saved intent is launched as a new MainActivity, whose content
            // fragment must be the expected screen.
            Intent open = shadowOf(tapped[i].contentIntent).getSavedIntent();
            MainActivity b = Host.launch(open).get();
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(b.getFragmentManager().findFragmentByTag("content")));
        }
    }

    static long nowId() {
        Calendar c = Calendar.getInstance();
        // Seconds since local midnight, comparable with ids.
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    static void broadcast(String action) {
        // Host.idle follows so that the receivers have run before anything is asserted.
        app().sendBroadcast(new Intent(action));
        Host.idle();
    }

    @Test
    public void nextPrayerIsTheFirstToComeAfterIshaTomorrowsFajrAndChangesReschedule() {
        savePlace();
        Host.launchQuiet();
        // For each prayer, 30 s before it, a zone change makes the app reschedule. Both the alarm
        // and getNextPrayer then point to that prayer, with time being the seconds left, about 30.
        for (int i = 0; i < 6; i++) {
            clockAt(i, -30);
            broadcast(Intent.ACTION_TIMEZONE_CHANGED);
            assertAlarm(i, 0);
            EventTime next = MyPrayerEventManager.getNextPrayer();
            assertEquals(i, next.code);
            assertEquals(ids(0)[i] - nowId(), next.time, 2);
        }
        clockAt(ISHA, 30);
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertAlarm(FAJR, 1);
        // After isha the next prayer is tomorrow's fajr, counted across midnight. Fajr at 16200 s
        // and now at 68430 s give 16200 + 86400 - 68430 = 34170.
        assertEquals(ids(1)[FAJR] + 86400 - nowId(), MyPrayerEventManager.getNextPrayer().time, 2);
        // isha put 10 minutes later is still to come
        Utils.getPrefs(app()).edit().putInt("pref_offset_isha", 10).commit();
        // The preference change alone reschedules; no broadcast is sent.
        assertAlarm(ISHA, 0);
    }

    @Test
    public void withSoundPostsNothingSilentDefaultSoundOrTheFile() {
        savePlace();
        String file = new File(app().getCacheDir(), "a.ogg").getPath();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // null and "0" both post nothing.
        for (String pref : new String[] {null, "0"}) {
            MyNotificationManager.withSound(app(), "t", "T", pref);
            assertEquals(0, notifications().size());
        }
        // "no notification" posts none, and the next prayer is still set
        Utils.getPrefs(app()).edit().putString("dhuhrathan", "0").commit();
        // Code 2 is dhuhr.
        new MyReceiver().onReceive(app(), new Intent().putExtra(MyAlarmManager.EVENT_CODE, 2));
        assertEquals(0, notifications().size());
        assertNotNull(alarms().peekNextScheduledAlarm());

        MyNotificationManager.withSound(app(), "t", "T", "1");
        // Every call posts under the same id, so get(0) is always the latest, and one notification
        // remains at the end.
        Notification n = notifications().get(0);
        assertNull(n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        // Tapping a prayer notification opens MainActivity with the prayer time code.
        assertEquals(MainActivity.EXTRA_CODE_PRAYER_TIME, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("msg", 0));
        MyNotificationManager.withSound(app(), "t", "T", "2");
        assertEquals(Notification.DEFAULT_SOUND, notifications().get(0).defaults & Notification.DEFAULT_SOUND);
        MyNotificationManager.withSound(app(), "t", "T", file);
        assertEquals(Uri.fromFile(new File(file)), notifications().get(0).sound);
        assertEquals(1, notifications().size());
    }

    @Test
    public void aDestroyedServiceStartsNoThreadAndCancelsTheAlarmOfAnEarlierProcess() throws Exception {
        savePlace();
        Host.launchQuiet();
        assertNotNull(alarms().peekNextScheduledAlarm());
        // a new process: the alarm is pending, this process has not set it
        Host.setStatic(MyAlarmManager.class, "prayerAlarmManager", null);
        Host.setStatic(MyAlarmManager.class, "prayerPendingIntent", null);
        MainService.instance.onDestroy();
        assertNull(alarms().peekNextScheduledAlarm());

        // a new download no longer reaches the destroyed service
        Thread t = new Thread();
        MainService.addThread(t, new MyNotificationManager.MyNotif());
        Host.idle();
        // The thread is never started.
        assertEquals(Thread.State.NEW, t.getState());
    }

    @Test
    public void downloadQueueRunsOneThreadAtATime() {
        Host.launchQuiet();
        AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        CountDownLatch[] go = {new CountDownLatch(1), new CountDownLatch(1)};
        Thread[] t = new Thread[2];
        for (int i = 0; i < 2; i++) {
            CountDownLatch g = go[i];
            // Each job records how many jobs run at once and waits until its latch opens. It then
            // calls threadFinish itself, which is what lets the next job start here.
            t[i] = new Thread(() -> {
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    g.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                running.decrementAndGet();
                MainService.threadFinish();
            });
            MyNotificationManager.MyNotif n = new MyNotificationManager.MyNotif();
            n.icon = R.drawable.ic_launcher;
            n.content = "job" + i;
            // activitycode i + 1 is read back later as the foreground notification's msg extra.
            n.activitycode = i + 1;
            MainService.addThread(t[i], n);
        }
        // the first added runs, the second waits its turn
        Host.idle();
        assertEquals(1, MainService.ths.size());
        assertEquals(Thread.State.NEW, t[1].getState());
        // The running job's content is shown in the foreground notification.
        Notification fg = shadowOf(MainService.instance).getLastForegroundNotification();
        assertEquals("job0", shadowOf(fg).getContentText().toString());

        go[0].countDown();
        Host.waitFor(() -> t[1].getState() != Thread.State.NEW);
        fg = shadowOf(MainService.instance).getLastForegroundNotification();
        assertEquals("job1", shadowOf(fg).getContentText().toString());
        assertEquals(2, shadowOf(fg.contentIntent).getSavedIntent().getIntExtra("msg", 0));
        go[1].countDown();
        Host.waitFor(() -> MainService.in_progress == null && !t[1].isAlive());
        // most stays at 1, so the two jobs never overlapped.
        assertEquals(1, most.get());
        assertTrue(MainService.ths.isEmpty());
        // Once the queue is empty, the service leaves the foreground.
        assertTrue(shadowOf(MainService.instance).isForegroundStopped());
    }
}
