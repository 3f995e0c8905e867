/*
 * Tests MainActivity as a user meets it: the first screen, the drawer menu, the rating dialog,
 * recreation, the toolbar, double back and the tablet layout. Every test starts through Host,
 * which resets the app's statics, so the tests do not depend on the order they run in. Fragments
 * are found by the "content" tag, and private MessageQueue fields are read to count pending
 * refresh runnables.
 */
package com.elteza.muslim;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.fragment.compass.CompassFragment;
import com.elteza.muslim.fragment.home.HomeFragment;
import com.elteza.muslim.fragment.player.PlayerFragment;
import com.elteza.muslim.fragment.prayertimes.PrayerTimesFragment;
import com.elteza.muslim.fragment.pref.PrefsFragment;
import com.elteza.muslim.fragment.reader.ReaderFragment;
import com.elteza.muslim.fragment.webview.HtmlListFragment;
import com.elteza.muslim.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Finds the current screen by the "content" tag.
     */
    private static Fragment content(MainActivity a) {
        return a.getFragmentManager().findFragmentByTag("content");
    }

    @Test
    public void startsToHomeWithMenuServiceAndRatingDialog() {
        MainActivity a = Host.launch(null).get();
        assertTrue(content(a) instanceof HomeFragment);
        ListView menu = (ListView) a.findViewById(R.id.menu_drawer);
        // Eight entries at positions 0 to 7, with Exit last at 7.
        assertEquals(8, menu.getAdapter().getCount());
        assertEquals("Home", menu.getAdapter().getItem(0));
        assertEquals("Exit", menu.getAdapter().getItem(7));
        assertNotNull(MainService.instance);

        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // "never" is stored, and the next start asks no more
        rating.findViewById(R.id.footer_title3).performClick();
        assertEquals(MainActivity.RTA_NEVER,
                a.getSharedPreferences(a.getPackageName() + "_preferences", 0).getLong("pref_app_rated", 0));
        // Clearing the shadow dialogs means a null latest dialog after relaunch proves no new one
        // was shown; Host.reset leaves preferences alone, so "never" survives the relaunch.
        ShadowDialog.reset();
        Host.launch(null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachMenuEntryOpensItsScreenAndExitFinishes() {
        MainActivity a = Host.launchQuiet();
        ListView menu = (ListView) a.findViewById(R.id.menu_drawer);
        Class<?>[] screens = {HomeFragment.class, ReaderFragment.class, PlayerFragment.class,
                PrayerTimesFragment.class, CompassFragment.class, HtmlListFragment.class, PrefsFragment.class};
        // Walking from the last screen back to Home makes every click change the screen, since
        // clicking Home first would only leave the start screen in place and prove nothing.
        for (int i = screens.length - 1; i >= 0; i--) {
            menu.performItemClick(null, i, i);
            Host.idle();
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(content(a)));
        }
        // Position 7 lies beyond the screens array and is Exit, which finishes the activity
        // instead of opening a fragment.
        menu.performItemClick(null, 7, 7);
        assertTrue(a.isFinishing());
    }

    /** The runnables of that class's waiting in the main looper's queue. */
    private static int queued(Class<?> owner) throws Exception {
        // Reads the queue's private linked list of Messages and counts those whose Runnable class
        // is nested in owner; Messages without a callback are skipped.
        java.lang.reflect.Field head = MessageQueue.class.getDeclaredField("mMessages");
        java.lang.reflect.Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
            if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == owner)
                n++;
        return n;
    }

    @Test
    public void aTurnedScreenKeepsOneMinuteRefreshOnHomeAndPrayerTimes() throws Exception {
        ActivityController<MainActivity> c = Host.launch(null);
        // Recreating twice would leave two or three runnables if the refresh leaked across
        // recreation; exactly one must remain.
        c.recreate();
        c.recreate();
        Host.idle();
        assertTrue(content(c.get()) instanceof HomeFragment);
        assertEquals(1, queued(HomeFragment.class));
        ((ListView) c.get().findViewById(R.id.menu_drawer)).performItemClick(null, 3, 3);
        Host.idle();
        c.recreate();
        c.recreate();
        Host.idle();
        assertTrue(content(c.get()) instanceof PrayerTimesFragment);
        assertEquals(1, queued(PrayerTimesFragment.class));
        // After switching to prayer times, none of HomeFragment's refresh runnables may still be
        // queued.
        assertEquals(0, queued(HomeFragment.class));
    }

    @Test
    public void theToolbarShownWhileItHidesStaysShown() {
        MainActivity a = Host.launchQuiet();
        a.toolbar.hide();
        a.toolbar.show();
        // Advancing the fake clock by a second lets any delayed hide finish, so VISIBLE shows that
        // show won over the earlier hide.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.toolbar.getToolbar().getVisibility());
    }

    @Test
    public void backTwiceExits() {
        MainActivity a = Host.launchQuiet();
        a.onBackPressed();
        // The flag is static, which is why Host.reset sets it back to false for the next test.
        assertTrue(MainActivity.doubleBackToExitPressedOnce);
        a.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(
                android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletLandscapeShowsTheMenuBesideTheContent() {
        MainActivity a = Host.launchQuiet();
        assertTrue(MainActivity.TabletMode);
        assertNull(a.findViewById(R.id.drawer_layout));
        assertTrue(content(a) instanceof HomeFragment);
        // The adapter's view for position 1 is asked for directly to read its label in the tablet
        // layout.
        assertEquals("Quran", ((TextView) ((ListView) a.findViewById(R.id.menu_drawer))
                .getAdapter().getView(1, null, null)).getText().toString());
    }
}
