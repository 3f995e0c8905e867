/*
 * Drives the adhkar screens through MainActivity under Robolectric. The helpers click drawer or
 * list rows, run toolbar menu items, and read row text or star icons, calling Host.idle after each
 * action before anything is asserted. The tests cover navigation and back handling, text size,
 * starring with its favourites dialog, selection with copy and share, and links inside a chapter.
 */
package com.elteza.muslim;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.fragment.webview.HtmlListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The adhkar book (job 9), opened as a user would: MainActivity's menu > Adhkar. */
@RunWith(RobolectricTestRunner.class)
public class AdhkarTest {

    /**
     * Row positions in the adhkar index.
     */
    static final int MORNING = 1, EVENING = 2;

    /**
     * Drawer position 5 is the adhkar entry; the screen shown is found under the fragment tag
     * "content".
     */
    static HtmlListFragment open(MainActivity a) {
        ((ListView) a.findViewById(R.id.menu_drawer)).performItemClick(null, 5, 5);
        Host.idle();
        return (HtmlListFragment) a.getFragmentManager().findFragmentByTag("content");
    }

    static void tap(ListView lv, int i) {
        // Uses the laid-out child, so i must be a visible row.
        lv.performItemClick(lv.getChildAt(i), i, i);
        Host.idle();
    }

    static String text(ListView lv, int i) {
        return ((TextView) lv.getChildAt(i).findViewById(R.id.text)).getText().toString();
    }

    static void menu(MainActivity a, int id) {
        a.toolbar.getToolbar().getMenu().performIdentifierAction(id, 0);
        Host.idle();
    }

    static boolean starred(ListView lv, int i) {
        ImageView star = (ImageView) lv.getChildAt(i).findViewById(R.id.icon);
        // A row counts as starred when its icon was created from star_on.
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_on;
    }

    @Test
    public void indexOpensAChapterAndBackReturnsThenLeaves() {
        MainActivity a = Host.launchQuiet();
        ListView lv = open(a).getListView();
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("أذكار الصباح\nIn the morning", text(lv, MORNING));
        // The favourites item only shows inside a chapter.
        assertFalse(a.toolbar.getToolbar().getMenu().findItem(R.id.fav).isVisible());

        tap(lv, MORNING);
        assertEquals(3, lv.getAdapter().getCount());
        assertTrue(text(lv, 0).endsWith("He is over all things capable. (Muslim)"));
        assertTrue(a.toolbar.getToolbar().getMenu().findItem(R.id.fav).isVisible());
        float size = ((TextView) lv.getChildAt(0).findViewById(R.id.text)).getTextSize();
        menu(a, R.id.inc);
        // inc adds 2 px to the lines' text size and dec takes it back off.
        assertEquals(size + 2, ((TextView) lv.getChildAt(0).findViewById(R.id.text)).getTextSize(), 0.01);
        menu(a, R.id.dec);
        assertEquals(size, ((TextView) lv.getChildAt(0).findViewById(R.id.text)).getTextSize(), 0.01);

        a.onBackPressed();
        Host.idle();
        // Back from a chapter shows the index again and leaves the exit flag unset.
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("أذكار الصباح\nIn the morning", text(lv, MORNING));
        assertFalse(MainActivity.doubleBackToExitPressedOnce);
        // on the index, back is left to the activity: the exit window is armed
        a.onBackPressed();
        assertTrue(MainActivity.doubleBackToExitPressedOnce);
    }

    @Test
    public void starredLinesSurviveReopeningAndAreListed() throws Exception {
        MainActivity a = Host.launchQuiet();
        ListView lv = open(a).getListView();
        tap(lv, MORNING);
        lv.getChildAt(0).findViewById(R.id.icon).performClick();
        lv.getChildAt(2).findViewById(R.id.icon).performClick();
        String first = text(lv, 0), third = text(lv, 2);

        ((ListView) a.findViewById(R.id.menu_drawer)).performItemClick(null, 0, 0);
        Host.idle();
        lv = open(a).getListView();
        tap(lv, MORNING);
        assertTrue(starred(lv, 0));
        assertFalse(starred(lv, 1));
        assertTrue(starred(lv, 2));

        menu(a, R.id.fav);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView favs = (ListView) d.findViewById(R.id.listView);
        // The dialog lists the two starred lines in chapter order.
        assertEquals(2, favs.getAdapter().getCount());
        View row = favs.getAdapter().getView(1, null, favs);
        assertEquals(third, ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals(first, ((TextView) favs.getAdapter().getView(0, null, favs)
                .findViewById(R.id.text)).getText().toString());
        // Choosing a favourite dismisses the dialog.
        favs.performItemClick(row, 1, 2);
        Host.idle();
        assertFalse(d.isShowing());

        a.onBackPressed();
        Host.idle();
        tap(lv, EVENING);
        menu(a, R.id.fav);
        // The evening chapter has no stars, so a message is shown instead of the dialog.
        assertEquals("The list is empty", Host.message());
    }

    @Test
    public void selectedLinesAreCopiedAndShared() {
        MainActivity a = Host.launchQuiet();
        ListView lv = open(a).getListView();
        tap(lv, MORNING);
        // A long click starts a selection with row 0; plain taps then add rows, and the toolbar
        // title shows the count.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        tap(lv, 2);
        assertEquals("2", a.toolbar.getToolbar().getTitle().toString());
        menu(a, R.id.copy);
        // The copied text is row 0 then row 2, each followed by a blank line.
        String lines = text(lv, 0) + "\n\n" + text(lv, 2) + "\n\n";
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(lines, cb.getPrimaryClip().getItemAt(0).getText().toString());

        // A new selection, of row 1 only, for sharing.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        menu(a, R.id.share);
        // Share goes through a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text(lv, 1) + "\n\n"));
        // the action ends the selection: the main menu is back
        assertTrue(a.toolbar.getToolbar().getMenu().findItem(R.id.fav).isVisible());
    }

    @Test
    public void aFavouriteWithALinkOpensItsFileFromTheDialog() throws Exception {
        MainActivity a = Host.launchQuiet();
        ListView lv = open(a).getListView();
        // a chapter whose lines are links and may be starred
        java.nio.file.Files.write(new java.io.File(a.getFilesDir(), "books/HisnAlMuslim/waking.txt").toPath(),
                "#click=y;fav=y#\n#link=morning.txt#<b>Morning</b>\n#link=evening.txt#Evening\n".getBytes());
        // Index row 0 opens the rewritten file; its row 1, the Evening line, is starred here.
        tap(lv, 0);
        lv.getChildAt(1).findViewById(R.id.icon).performClick();
        menu(a, R.id.fav);
        ListView favs = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        favs.performItemClick(favs.getAdapter().getView(0, null, favs), 0, 0);
        Host.idle();
        // Choosing the favourite follows its link into evening.txt.
        assertTrue(text(lv, 2).endsWith("of what He has created. (three times) (Muslim)"));
        a.onBackPressed();
        Host.idle();
        // Back returns to the linking chapter, not to the index.
        assertEquals("Evening", text(lv, 1));
    }
}
