/*
 * Covers the Quran reader and the Quran download list reached from MainActivity's drawer, plus the
 * helpers they depend on. Tests reset the reader's static position fields and launch the app. They
 * download texts through DownloadListActivity, which they build by hand from the intent the reader
 * starts. They choose up to three texts in the settings and then check rows, dialogs, toolbar
 * items, notifications and the clipboard. The SqliteBase instance is closed after each test, so
 * the next launch opens it again. The last tests check the rules directly: metadata tables, zip
 * unpacking, bookmark saving, adapter ids and preference callbacks with a null key.
 */
package com.elteza.muslim.fragment.reader;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.Host;
import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.fragment.pref.PrefsFragment;
import com.elteza.muslim.model.Quran;
import com.elteza.muslim.model.QuranMetadata;
import com.elteza.muslim.others.BookmarksManager;
import com.elteza.muslim.others.GenericAdapter;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.service.MainService;
import com.elteza.muslim.sqlite.SqliteBase;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: the Quran reader and the Quran downloads, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class QuranReaderTest {

    private MainActivity a;
    /**
     * The list with id suralist. It shows the sura list or a sura's verses and is looked up again
     * after every drawer tap.
     */
    private ListView main;

    @After
    public void closeDatabase() {
        // a stays null in tests that never launch the activity, such as the unzip tests.
        if (a != null)
            SqliteBase.getInstance(a).close();
    }

    /** A new user opens the reader from the drawer menu. */
    private void openReader() throws ReflectiveOperationException {
        // Static fields keep their values between tests in one run, so the reader's view, sura,
        // index and top are set to 0, -1, 0 and 0 before the launch. Without this, an earlier
        // test's open sura or scroll position would carry over.
        Host.setStatic(ReaderFragment.class, "current_view", (byte) 0);
        Host.setStatic(ReaderFragment.class, "current_sura", -1);
        Host.setStatic(ReaderFragment.class, "index", 0);
        Host.setStatic(ReaderFragment.class, "top", 0);
        Host.serve();
        a = Host.launchQuiet();
        // Drawer item 1 is the reader.
        drawer(1);
    }

    private void drawer(int item) {
        ((ListView) a.findViewById(R.id.menu_drawer)).performItemClick(null, item, item);
        Host.idle();
        // Looked up after each tap, because the new fragment brings a new list view.
        main = (ListView) a.findViewById(R.id.suralist);
    }

    private void menu(int id) {
        // Fails unless the toolbar menu has an item with this id that performs an action.
        assertTrue(a.toolbar.getToolbar().getMenu().performIdentifierAction(id, 0));
        Host.idle();
    }

    /** The reader's menu > download, as the host starts the activity it names. */
    private ListView downloads() {
        menu(R.id.download);
        // Robolectric records startActivity instead of running it. The test checks the intent's
        // target, then builds the activity from that intent so its extras reach it.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloadListActivity.class.getName(), i.getComponent().getClassName());
        DownloadListActivity d = Robolectric.buildActivity(DownloadListActivity.class, i).setup().get();
        assertTrue("title shown", d.getActionBar().isShowing());
        return (ListView) d.findViewById(R.id.list);
    }

    /**
     * Linear search by Quran id. The AssertionError names the id that is missing.
     */
    private static int rowOf(ListView l, String id) {
        for (int p = 0; p < l.getAdapter().getCount(); p++)
            if (((Quran) l.getAdapter().getItem(p)).id.equals(id))
                return p;
        // Reached only when no row has the id.
        throw new AssertionError(id);
    }

    private static byte mark(ListView l, int p) {
        // A row's download state lives in the tag of its loading view, as a Byte compared with
        // DOWNLOADING, DOWNLOADED or NOT_DOWNLOADED.
        return (Byte) l.getAdapter().getView(p, null, l).findViewById(R.id.loading).getTag();
    }

    /** Taps the row and waits for MainService's download thread to end. */
    private static void tap(ListView l, String id) {
        int p = rowOf(l, id);
        // The child at index p is row p only while the list shows from its first row.
        l.performItemClick(l.getChildAt(p), p, p);
        // Waits as long as the row still reads DOWNLOADING, so both success and failure end the
        // wait.
        Host.waitFor(() -> mark(l, p) != DownloadListActivity.DOWNLOADING);
    }

    private ListView download(String... ids) {
        ListView l = downloads();
        for (String id : ids)
            tap(l, id);
        return l;
    }

    /** Settings > first / second / third Quran. */
    private void choose(String... ids) {
        // Drawer item 6 opens the settings, which sets PrefsFragment.instance. Each setValue saves
        // the choice. Passing fewer than three ids leaves the remaining choices as they were, and
        // drawer(1) returns to the reader.
        drawer(6);
        int[] keys = {R.string.pref_first_quran_id, R.string.pref_second_quran_id, R.string.pref_third_quran_id};
        for (int k = 0; k < ids.length; k++)
            ((android.preference.ListPreference) PrefsFragment.instance.findPreference(a.getString(keys[k]))).setValue(ids[k]);
        drawer(1);
    }

    private void openSura(int sura) {
        // Sura numbers are 1-based and list positions 0-based, so sura 2 is position 1.
        main.performItemClick(null, sura - 1, sura - 1);
        Host.idle();
    }

    private AyaAdapter ayas() {
        // The verse list has a header row, so its adapter is a HeaderViewListAdapter wrapping
        // AyaAdapter. Verse n then sits at list position n and at adapter item n − 1.
        return (AyaAdapter) ((android.widget.HeaderViewListAdapter) main.getAdapter()).getWrappedAdapter();
    }

    private void longPress(int p) {
        // Calls the long-click listener directly with no view, which starts verse selection.
        main.getOnItemLongClickListener().onItemLongClick(main, null, p, p);
        Host.idle();
    }

    /** The texts of a list row (a verse row holds one to three), joined by "|". */
    private static String row(ListView l, int p) {
        // A row with one text gives "A", and one with three gives "A|B|C". Missing text views are
        // skipped.
        View v = l.getAdapter().getView(p, null, l);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.text, R.id.text2, R.id.text3})
            if (v.findViewById(id) != null)
                sb.append(sb.length() == 0 ? "" : "|").append(((TextView) v.findViewById(id)).getText());
        return sb.toString();
    }

    private static ListView dialogList() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog has already been dismissed.
        assertTrue(d.isShowing());
        return (ListView) d.findViewById(R.id.listView);
    }

    private static List<String> notifications() {
        List<String> l = new ArrayList<>();
        // String.valueOf turns a notification without text into "null" instead of failing.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            l.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return l;
    }

    private static void swipeAway(ListView l, int p) {
        ((DynamicListView) l).fling(p);
        // fling starts the dismiss animation. Five seconds of looper time let it and any wait
        // after it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void downloadMarksTheRowAndRegistersTheQuranAFailureSaysSoASwipeDeletes() throws Exception {
        openReader();
        ListView l = downloads();
        // The expected order of rows, the order the assertion message calls sorted by language.
        String[] ids = {"en_sahih", "fr_hamidullah", "tr_diyanet", "ar_uthmani"};
        for (int p = 0; p < ids.length; p++)
            assertEquals("sorted by language", ids[p], ((Quran) l.getAdapter().getItem(p)).id);

        tap(l, "en_sahih");
        // en_sahih is row 0 by that order.
        assertEquals(DownloadListActivity.DOWNLOADED, mark(l, 0));
        File db = SqliteBase.getInstance(a).getFile("en_sahih");
        // The downloaded file is registered in the database list as well as written.
        assertTrue(SqliteBase.getInstance(a).getDatabases().contains(db));
        assertTrue(notifications().toString(), notifications().contains("Download finished: English[Umm Muhammad (Saheeh International)]"));
        // A second tap on a downloaded row only shows a message.
        l.performItemClick(l.getChildAt(0), 0, 0);
        assertEquals("Already downloaded", Host.message());

        tap(l, "tr_diyanet"); // the server lacks it
        // tr_diyanet is row 2, and a failed download sets it back to NOT_DOWNLOADED.
        assertEquals(DownloadListActivity.NOT_DOWNLOADED, mark(l, 2));
        assertEquals("Download failed 404", Host.message());
        assertTrue(notifications().toString(), notifications().contains("Download failed: Türkçe[Diyanet İşleri Başkanlığı]"));

        swipeAway(l, 0);
        // Swiping the row deletes the file and removes it from the list. The row stays, marked
        // NOT_DOWNLOADED.
        assertEquals(DownloadListActivity.NOT_DOWNLOADED, mark(l, 0));
        assertFalse(db.exists());
        assertTrue(SqliteBase.getInstance(a).getDatabases().isEmpty());
        assertEquals("File deleted", Host.message());
    }

    @Test
    public void readsASuraOneQuranThenTwoSideBySideWithPrevNextHizbJuzAndSideBar() throws Exception {
        openReader();
        // Before any sura is opened, the list shows all 114 suras.
        assertEquals(114, main.getAdapter().getCount());
        View sura2 = main.getAdapter().getView(1, null, main);
        assertEquals("البَقَرَة", ((TextView) sura2.findViewById(R.id.text)).getText().toString());
        assertEquals("مدنية", ((TextView) sura2.findViewById(R.id.note1)).getText().toString());
        assertEquals("286", ((TextView) sura2.findViewById(R.id.note3)).getText().toString());
        ListView hizb = (ListView) a.findViewById(R.id.hizblist);
        ListView juzs = (ListView) a.findViewById(R.id.juzslist);
        // On this screen the hizb list sits right of the sura list and the juz list right of the
        // hizb list.
        assertTrue("beside the sura list", main.getRight() <= hizb.getLeft() && hizb.getRight() <= juzs.getLeft());
        hizb.performItemClick(null, 8, 8);
        // With no Quran installed, a hizb tap only shows a message.
        assertEquals("No Quran installed: download one first", Host.message());

        download("en_sahih");
        openSura(2);
        // One header row plus the 286 verses of sura 2. Next moves to sura 3 (200 verses). Prev
        // from sura 1 is refused and leaves its 7 verses.
        assertEquals(1 + 286, main.getAdapter().getCount());
        assertEquals("Alif, Lam, Meem (1)  ", row(main, 1));
        menu(R.id.next);
        assertEquals(1 + 200, main.getAdapter().getCount());
        // Back leaves the open sura for the sura list.
        a.onBackPressed();
        openSura(1);
        menu(R.id.prev);
        assertEquals("Can't go further", Host.message());
        assertEquals(1 + 7, main.getAdapter().getCount());

        // the side bar: a drag down its middle jumps to the middle of the sura
        a.onBackPressed();
        openSura(2);
        View bar = a.findViewById(R.id.sidebar);
        // The drag runs down the bar's middle column, from y = 1 to half the bar's height.
        float x = bar.getLeft() + bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each of the 287 rows (header plus 286 verses) gets bar.getHeight() / 287 pixels. For
        // example, a 574-pixel bar gives 2 pixels per row, so y = 287 lands on row 143.
        assertEquals((int) (y / ((float) bar.getHeight() / 287)), main.getFirstVisiblePosition());

        a.onBackPressed();
        hizb.performItemClick(null, 8, 8); // the third hizb starts at 2:142
        Host.idle();
        assertEquals(1 + 286, main.getAdapter().getCount());
        // The first visible position equals the verse number because the header takes position 0.
        assertEquals(142, main.getFirstVisiblePosition());
        a.onBackPressed();
        juzs.performItemClick(null, 29, 29); // the last juz starts at 78:1
        Host.idle();
        // Position 29 is the last juz. Sura 78 has 40 verses, and position 1 is its first verse.
        assertEquals(1 + 40, main.getAdapter().getCount());
        assertEquals(1, main.getFirstVisiblePosition());

        download("ar_uthmani");
        // The first choice comes first in each verse row.
        choose("ar_uthmani", "en_sahih"); // back in the reader at 78:1, now with both texts
        String[] texts = row(main, 1).split("\\|");
        assertEquals(2, texts.length);
        assertTrue(texts[0], texts[0].startsWith("ع")); // the Arabic text first
        assertTrue(texts[1], texts[1].startsWith("About what are they asking one another (1) "));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheSideBarBesideTheMenuTakesADrag() throws Exception {
        openReader();
        download("en_sahih");
        openSura(2);
        View bar = a.findViewById(R.id.sidebar);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        assertTrue("right of the menu", at[0] > a.findViewById(R.id.menu_drawer).getWidth());
        // a touch on the screen, as the window hands it down
        float x = at[0] + bar.getWidth() / 2f, y = at[1] + bar.getHeight() / 2f;
        // Events go into the decor view in screen coordinates, so the window routes them to the
        // bar. y − at[1] gives the offset inside the bar, divided into the same 287 rows.
        View window = a.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, at[1] + 1, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals((int) ((y - at[1]) / ((float) bar.getHeight() / 287)), main.getFirstVisiblePosition());
    }

    @Test
    public void bookmarksShowInTheSuraListAndBothDialogsOpenTheVerseAndAreDeleted() throws Exception {
        openReader();
        menu(R.id.bookmarks);
        assertEquals("No bookmarks", Host.message());
        download("en_sahih");
        openSura(2);
        // List positions equal verse numbers, so verses 5 and 7 get bookmarked.
        for (int aya : new int[]{5, 7}) {
            longPress(aya);
            menu(R.id.addtobookmarks);
        }
        Spanned five = (Spanned) ((TextView) main.getAdapter().getView(5, null, main).findViewById(R.id.text)).getText();
        // A bookmarked verse's text carries exactly one ImageSpan.
        assertEquals(1, five.getSpans(0, five.length(), ImageSpan.class).length);

        a.onBackPressed();
        // Row 1 of the sura list is sura 2, which now has a marker. Sura 3, at row 2, has none.
        View marker = main.getAdapter().getView(1, null, main).findViewById(R.id.bookmarker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(View.GONE, main.getAdapter().getView(2, null, main).findViewById(R.id.bookmarker).getVisibility());
        marker.performClick(); // two bookmarks: the sura's dialog
        ListView d = dialogList();
        // Row 1 of the sura's dialog is the second bookmark, verse 7.
        assertEquals("سورة البقرة, آية 7", row(d, 1));
        d.performItemClick(null, 1, 1);
        Host.idle();
        assertEquals(7, main.getFirstVisiblePosition());
        longPress(7);
        // For a verse that is already bookmarked, the add item is hidden.
        assertFalse(a.toolbar.getToolbar().getMenu().findItem(R.id.addtobookmarks).isVisible());
        menu(R.id.deletefrombookmarks);
        // Only verse 5 is left bookmarked.
        assertEquals(1, BookmarksManager.getSuraBookmarks(2).size());

        a.onBackPressed();
        menu(R.id.bookmarks);
        d = dialogList();
        // The bookmarks dialog from the menu lists the one remaining bookmark.
        assertEquals(1, d.getAdapter().getCount());
        d.performItemClick(null, 0, 0);
        Host.idle();
        assertEquals(5, main.getFirstVisiblePosition());
        a.onBackPressed();
        menu(R.id.bookmarks);
        swipeAway(dialogList(), 0);
        // Removing the last bookmark closes the dialog, empties the bookmarks and hides the
        // marker.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(BookmarksManager.isEmpty());
        assertEquals(View.GONE, main.getAdapter().getView(1, null, main).findViewById(R.id.bookmarker).getVisibility());
    }

    @Test
    public void selectionCopiesAndSharesVersesWithTheirNumbersAndBackLeavesSelectionThenSuraThenReader() throws Exception {
        openReader();
        download("en_sahih");
        openSura(1);
        longPress(2);
        // Long-pressing verse 2 starts selection, and tapping verse 3 adds it, so the title shows
        // the count 2.
        main.performItemClick(null, 3, 3);
        assertEquals("2", a.toolbar.getToolbar().getTitle().toString());
        menu(R.id.copy);
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copied verse is followed by its number in braces and a blank line.
        assertEquals("[All] praise is [due] to Allah, Lord of the worlds {2}\n\n"
                + "The Entirely Merciful, the Especially Merciful {3}\n\n", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied", Host.message());
        // Copying ends selection mode.
        assertFalse(ayas().getSelectionMode());

        longPress(4);
        menu(R.id.share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the verse with its number plus a closing line.
        assertEquals("Sovereign of the Day of Recompense {4}\n\nMuslim - مسلم", send.getStringExtra(Intent.EXTRA_TEXT));

        longPress(5);
        // Back first ends the selection and keeps the sura open. The next back returns to the sura
        // list. The third lets the activity arm its exit.
        a.onBackPressed();
        assertEquals(1 + 7, main.getAdapter().getCount());
        assertFalse(ayas().getSelectionMode());
        a.onBackPressed();
        assertEquals(114, main.getAdapter().getCount());
        a.onBackPressed();
        assertTrue("the reader lets the activity arm its exit", MainActivity.doubleBackToExitPressedOnce);
    }

    @Test
    public void compareShowsTheChosenTranslationAboveTheCurrentVerse() throws Exception {
        openReader();
        download("ar_uthmani", "en_sahih");
        choose("ar_uthmani");
        openSura(2);
        longPress(7);
        menu(R.id.comparetranslation);
        ListView qurans = dialogList();
        assertEquals(2, qurans.getAdapter().getCount());
        // The dialog's order is not fixed, so the English row is located before it is clicked.
        int en = row(qurans, 0).startsWith("English") ? 0 : 1;
        assertEquals("English [Saheeh International]", row(qurans, en));
        qurans.performItemClick(null, en, en);
        Host.idle();
        ListView both = dialogList();
        assertNotSame(qurans, both);
        assertTrue(row(both, 0), row(both, 0).startsWith("Allah has set a seal upon their hearts"));
        // The second row equals the current verse's own row: verse 7 is AyaAdapter item 6.
        assertEquals(ayas().getItem(6).toString(), row(both, 1));
    }

    // The rules the jobs rest on.

    @Test
    public void aListedQuranThatIsGoneIsLeftOutOfCompareAndAMissingVerseIsNull() throws Exception {
        openReader();
        download("en_sahih");
        openSura(1);
        longPress(2);
        SqliteBase db = SqliteBase.getInstance(a);
        // Adds a name to the list of texts with no file behind it.
        db.addFile("gone"); // listed, but not on disk
        menu(R.id.comparetranslation);
        // Only en_sahih is offered in the compare dialog.
        assertEquals(1, dialogList().getAdapter().getCount());
        assertTrue(db.open("en_sahih"));
        // A verse past the sura's end comes back as null.
        assertNull(db.getAya(1, 8)); // sura 1 has 7 verses
    }

    @Test
    public void aBookmarkDeleteThatFailsKeepsTheSavedOnes() throws Exception {
        openReader();
        // A delete in a sura with no bookmarks fails. The bookmarks read back from the file must
        // still hold verse 5 of sura 2.
        BookmarksManager.addBookmarks(2, 5);
        BookmarksManager.deleteBookmarks(3, 1); // sura 3 has no bookmarks
        BookmarksManager.initBookmarks(a); // read back from the file
        assertEquals(Arrays.asList(5), BookmarksManager.getSuraBookmarks(2));
    }

    @Test
    public void theSecondAndThirdChoicesFollowTheFirstWhileTheSettingsAreOpen() {
        // Goes straight to the settings without the reader.
        a = Host.launchQuiet();
        drawer(6);
        android.preference.ListPreference[] q = new android.preference.ListPreference[3];
        int[] keys = {R.string.pref_first_quran_id, R.string.pref_second_quran_id, R.string.pref_third_quran_id};
        for (int k = 0; k < 3; k++)
            q[k] = (android.preference.ListPreference) PrefsFragment.instance.findPreference(a.getString(keys[k]));
        // The second choice is enabled only once the first is set, and the third only once the
        // second is. Setting the first back to none disables both.
        assertFalse(q[1].isEnabled());
        q[0].setValue("en_sahih");
        assertTrue(q[1].isEnabled());
        assertFalse(q[2].isEnabled());
        q[1].setValue("ar_uthmani");
        assertTrue(q[2].isEnabled());
        q[0].setValue("none");
        assertFalse(q[1].isEnabled());
        assertFalse(q[2].isEnabled());
    }

    /** A cleared preference file tells its listeners with a null key (Android 11 on). */
    @Test
    public void theListenersTakeTheNullKeyOfAClearedFile() throws Exception {
        // Seeing the settings once first sets PrefsFragment.instance. Each listener is then called
        // with a null key, and the test passes as long as none of them throws.
        openReader();
        drawer(6); // the settings seen once
        drawer(1);
        android.content.SharedPreferences p = Utils.getPrefs();
        new HizbAdapter(a).onSharedPreferenceChanged(p, null);
        new AyaAdapter(a).onSharedPreferenceChanged(p, null);
        ReaderFragment.instance.onSharedPreferenceChanged(p, null);
        MainService.instance.onSharedPreferenceChanged(p, null);
    }

    /** The bookmark dialogs list strings; the player's queue, sura numbers. */
    @Test
    public void listIdsFollowTheirItemsAndNoSelectionIsMadeBeforeItsModeIsSet() {
        // The items are strings like those in the bookmark dialogs.
        GenericAdapter g = new GenericAdapter(null, new ArrayList<Object>(Arrays.asList("Sura 2, Verse 5", "Sura 2, Verse 7")));
        assertFalse(g.getSelectionMode());
        // Outside selection mode, toggle selects nothing.
        g.toggleSelection(0);
        assertEquals(0, g.getSelectionCount());
        // Ids belong to items, not positions: after the swap, the item at 0 carries the id it had
        // at 1.
        long second = g.getItemId(1);
        assertNotEquals(g.getItemId(0), second);
        g.swapItems(0, 1);
        assertEquals(second, g.getItemId(0));
    }

    /** pw.zip: a.db and b.db, made with zip -X -P secret (encrypted, data descriptors, deflated). */
    @Test
    public void aZipMadeWithZipPUnpacksWithItsPasswordAndNotWithAWrongOne() throws Exception {
        // A wrong password returns false and writes nothing into the folder.
        File dir = Files.createTempDirectory("unzip").toFile();
        assertFalse(Utils.unpackProtectedZip(dir.getPath(), getClass().getResourceAsStream("pw.zip"), "wrong"));
        assertEquals(0, dir.list().length);
        assertTrue(Utils.unpackProtectedZip(dir.getPath(), getClass().getResourceAsStream("pw.zip"), "secret"));
        StringBuilder a = new StringBuilder(), b = new StringBuilder();
        // The expected contents are a single sentence repeated 20 times for a.db and another
        // repeated 30 times for b.db.
        for (int i = 0; i < 20; i++)
            a.append("In the name of Allah, the Entirely Merciful, the Especially Merciful. ");
        for (int i = 0; i < 30; i++)
            b.append("All praise is due to Allah, Lord of the worlds. ");
        assertEquals(a.toString(), new String(Files.readAllBytes(new File(dir, "a.db").toPath()), "UTF-8"));
        assertEquals(b.toString(), new String(Files.readAllBytes(new File(dir, "b.db").toPath()), "UTF-8"));
    }

    @Test
    public void unpackZipRefusesAnEntryOutsideItsFolder() throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        File inside = new File(dir, "in");
        inside.mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds in memory a zip whose second entry name leads out of the target folder through
        // its parent.
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("ok"));
            z.write(1);
            z.putNextEntry(new ZipEntry("../evil"));
            z.write(2);
        }
        // unpackZip returns false. The first entry has already been written, and nothing appears
        // beside the folder.
        assertFalse(Utils.unpackZip(inside.getPath(), new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(new File(inside, "ok").exists());
        assertFalse(new File(dir, "evil").exists());
    }

    /** The hizb and juz taps open key / 1000 at verse key % 1000 of their row's key. */
    @Test
    public void theHizbAndJuzKeysAreVersesInOrderAndEachJuzStartsEightQuartersOn() {
        // Keys are sura × 1000 + verse. For example, 2142 is sura 2, verse 142.
        assertEquals(240, QuranMetadata.hizb.size());
        assertEquals(30, QuranMetadata.juzs.size());
        int last = 0;
        for (int i = 0; i < 240; i++) {
            int key = QuranMetadata.hizb.keyAt(i);
            assertTrue("ascending at " + i, key > last);
            // key / 1000 − 1 is the 0-based sura index into ayas, which holds each sura's verse
            // count.
            assertTrue("a verse at " + i, key % 1000 >= 1 && key % 1000 <= QuranMetadata.ayas[key / 1000 - 1]);
            last = key;
        }
        for (int j = 0; j < 30; j++)
            assertEquals("juz " + (j + 1), QuranMetadata.hizb.keyAt(8 * j), QuranMetadata.juzs.keyAt(j));
        // The verse counts of all 114 suras add up to 6236.
        assertEquals(6236, java.util.Arrays.stream(QuranMetadata.ayas).sum());
    }

    @Test
    public void versesShowOneTwoOrThreeTextsAndAChosenQuranThatIsGoneIsDropped() throws Exception {
        openReader();
        download("ar_uthmani", "en_sahih", "fr_hamidullah");
        choose("fr_hamidullah");
        openSura(1);
        // With one text chosen, the row holds that text followed by the verse number and further
        // characters.
        assertEquals("Au nom d'Allah, le Tout Miséricordieux, le Très Miséricordieux (1) \u0173\u0134 ", row(main, 1));
        a.onBackPressed();
        choose("fr_hamidullah", "en_sahih", "ar_uthmani");
        openSura(1);
        String[] three = row(main, 1).split("\\|");
        assertEquals(3, three.length);
        assertEquals("Au nom d'Allah, le Tout Miséricordieux, le Très Miséricordieux", three[0]);
        assertEquals("In the name of Allah, the Entirely Merciful, the Especially Merciful", three[1]);
        // getAyaToShare joins the three texts with blank lines and cuts the number from the last
        // one.
        assertEquals(three[0] + "\n\n" + three[1] + "\n\n" + three[2].substring(0, three[2].indexOf(" (1)")), ayas().getAyaToShare(0));

        a.onBackPressed();
        // removeFile drops en_sahih from the list. With PrefsFragment.instance cleared, the reader
        // checks the choices itself, drops the missing second text and saves none for it.
        SqliteBase.getInstance(a).removeFile("en_sahih");
        Host.setStatic(PrefsFragment.class, "instance", null); // a new process: settings not opened yet
        openSura(1);
        assertEquals(1, row(main, 1).split("\\|").length);
        assertEquals("none", Utils.getPrefs().getString(a.getString(R.string.pref_second_quran_id), null));
    }
}
