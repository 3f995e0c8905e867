/*
 * Recreates, for Robolectric tests, what a fresh app process and the Android host would provide.
 * launch always calls reset first, so each launch begins with the app's static singletons cleared,
 * even when a test launches twice. It then registers PlayerService's binder, sets up MainActivity,
 * and creates MainService if the activity asked for it. idle and waitFor drive the paused main
 * looper, and message reads the SuperToast queue by reflection. serve and stopServing share one
 * ContentServer through a static field.
 */
package com.elteza.muslim;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.elteza.muslim.service.MainService;
import com.elteza.muslim.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests, as Android would play it: starting MainActivity and the
 * MainService it asks for, running the main looper, waiting for the app's background threads.
 */
public final class Host {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private Host() {
    }

    /**
     * The app keeps singletons in static fields, which outlive one test's application: forget
     * them, as a new process would.
     */
    public static void reset() {
        // Most singletons are set to null, but ths and notifs are emptied in place with clear, so
        // the same collection objects stay in use.
        try {
            setStatic(MainService.class, "instance", null);
            setStatic(MainService.class, "in_progress", null);
            MainService.ths.clear();
            MainService.notifs.clear();
            setStatic(com.elteza.muslim.sqlite.SqliteBase.class, "instance", null);
            setStatic(com.elteza.muslim.sqlite.LocationDatabase.class, "instance", null);
            setStatic(com.elteza.muslim.sqlite.LocationDatabase.class, "mDb", null);
            setStatic(com.elteza.muslim.service.PlayerService.class, "instance", null);
            setStatic(com.elteza.muslim.service.MyPrayerEventManager.class, "prayersId", null);
            // waitingFor takes -1 rather than null; Field.set unboxes the Integer when the field
            // is a primitive int.
            setStatic(com.elteza.muslim.service.MyPrayerEventManager.class, "waitingFor", -1);
            MainActivity.doubleBackToExitPressedOnce = false;
            // the support library's LocalBroadcastManager holds the old MainService receivers
            setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaving stale state
            // behind.
            throw new RuntimeException(e);
        }
    }

    /**
     * getDeclaredField sees only fields declared on c itself, not inherited ones, and the null
     * receiver works because the fields are static.
     */
    public static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Launches MainActivity (with the given intent, or none) and creates the service it starts;
     * PlayerService is created up front so that the player's binding connects.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // Without this, a second launch in the same test would find the previous MainService
        // instance and skip creating a new one.
        reset();
        ActivityController<MainActivity> c = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        // The binder is registered before setup, because Robolectric hands a registered binder to
        // a bindService connection only if it is known when the bind happens.
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class),
                player.onBind(null));
        c.setup();
        // Robolectric records startService calls without running them, so the service is created
        // by hand; only the next recorded start is inspected.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The instance check avoids creating a second MainService if one already came up during
        // setup.
        if (started != null && MainService.class.getName().equals(started.getComponent().getClassName())
                && MainService.instance == null)
            Robolectric.buildService(MainService.class, started).create();
        idle();
        return c;
    }

    /** Launches MainActivity with the rating dialog already answered "never". */
    public static MainActivity launchQuiet() {
        // The file name matches the one PreferenceManager uses for default preferences, and commit
        // writes synchronously, so the activity reads "never" on start.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putLong("pref_app_rated", MainActivity.RTA_NEVER).commit();
        return launch(null).get();
    }

    private static contentserver.ContentServer server;

    /**
     * Starts the content server stand-in on stubs/content. If another process already serves that
     * port (the one the README starts), that one is used.
     */
    public static void serve() {
        // On BindException server stays null, so stopServing does nothing later and a later serve
        // tries to bind again.
        try {
            if (server == null)
                server = contentserver.ContentServer.start(new java.io.File("stubs/content"));
        } catch (java.net.BindException e) {
            // already served
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void stopServing() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** The text of the message Utils.showMsg showed last (a SuperToast), or null. */
    public static String message() {
        // ManagerSuperToast's getInstance and mQueue are private, so both are opened with
        // setAccessible.
        try {
            Class<?> m = Class.forName("com.github.johnpersano.supertoasts.ManagerSuperToast");
            java.lang.reflect.Method instance = m.getDeclaredMethod("getInstance");
            java.lang.reflect.Field queue = m.getDeclaredField("mQueue");
            instance.setAccessible(true);
            queue.setAccessible(true);
            String last = null;
            // The loop walks the whole queue and keeps the text of the last entry; an empty queue
            // leaves last as null.
            for (Object t : (Iterable<?>) queue.get(instance.invoke(null)))
                last = ((com.github.johnpersano.supertoasts.SuperToast) t).getText().toString();
            return last;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        // Runs only the main-looper tasks due at the current fake time; delayed tasks wait until
        // the clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the app's background threads run in real time,
        // not on Robolectric's clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            // The condition is checked after each idle, so one already true returns without
            // sleeping.
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep lets background threads progress; it does not advance the looper's
                // clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
