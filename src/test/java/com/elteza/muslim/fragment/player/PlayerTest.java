/*
 * Runs the player screen of MainActivity from start to finish. Each test serves the host, launches
 * the activity, opens the player from the drawer's third entry, and then acts on the queue, the
 * sura dialog and the buttons. Results are checked on the PlayerService singleton: its suraStates,
 * currentlyPlayed and playlistAdapter. Robolectric's ShadowMediaPlayer gives each data source a
 * duration and a preparation delay. Advancing the main looper's clock therefore drives
 * preparation, progress and completion. The private MediaPlayer is read by reflection.
 */
package com.elteza.muslim.fragment.player;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.Host;
import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.service.MainService;
import com.elteza.muslim.service.PlayerService;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The activity of the running test. openPlayer or launchQuiet set it before any view lookup.
     */
    private MainActivity a;

    /**
     * Reads the service's private mediaPlayer field by reflection on every call. Each check
     * therefore sees whatever player the field holds at that moment, not an earlier one.
     */
    static MediaPlayer player(PlayerService s) throws Exception {
        java.lang.reflect.Field f = PlayerService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(s);
    }

    /**
     * The state ShadowMediaPlayer keeps for the service's current player, for example IDLE,
     * PREPARING, PREPARED, STARTED, PAUSED or END.
     */
    static ShadowMediaPlayer.State mpState() throws Exception {
        return shadowOf(player(svc())).getState();
    }

    static PlayerService svc() {
        return PlayerService.getInstance();
    }

    @Before
    public void setUp() {
        // Runs before every test, so the host is serving before any launch asks it for reciters or
        // files.
        Host.serve();
        // Clears Robolectric's record of the latest dialog. getLatestDialog then only returns a
        // dialog this test opened.
        ShadowDialog.reset();
    }

    /** Launches the app (reciter id saved beforehand, or -1) and opens the player from the menu. */
    private void openPlayer(int reciter) {
        // -1 leaves the saved choice untouched. commit() writes synchronously, so the activity
        // launched next already reads the new reciter id.
        if (reciter != -1)
            Utils.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("fav_reciter", reciter).commit();
        a = Host.launchQuiet();
        // Checked before the menu tap. When the static list is already filled from an earlier
        // load, no loading message comes, and waiting for one would never end.
        boolean loading = PlayerFragment.recitersList == null;
        ((ListView) a.findViewById(R.id.menu_drawer)).performItemClick(null, 2, 2);
        if (loading)
            // the loading ends with a message saying where the list comes from
            Host.waitFor(() -> a.getString(R.string.onlinerep).equals(Host.message()) || a.getString(R.string.localrep).equals(Host.message()));
        // Holds in both cases, so the test continues only once the reciters are known. idle() then
        // runs the UI work the load posted.
        Host.waitFor(() -> PlayerFragment.recitersList != null);
        Host.idle();
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    /** Opens the sura list, ticks the given 0-based suras and adds them to the queue. */
    private void queue(int... suras) {
        // The tap opens the sura dialog. Idling lets it show and lay out its rows before the
        // latest dialog is taken.
        v(R.id.list).performClick();
        Host.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = (ListView) d.findViewById(R.id.listView);
        // At least two laid-out rows prove the dialog's list has been measured before rows are
        // clicked.
        assertTrue("rows laid out", lv.getChildCount() > 1);
        // Each row view is built fresh from the adapter and passed as the clicked view, with the
        // sura index used as both position and id. For example, queue(0, 113) ticks the first and
        // the last of the 114 rows.
        for (int s : suras)
            lv.performItemClick(lv.getAdapter().getView(s, null, lv), s, s);
        // The footer adds the ticked suras to the queue. In queuesAndDownloadsSuras, queue(0, 113)
        // and then queue(0, 111) give [0, 113, 111], so a sura already queued is not added twice.
        d.findViewById(R.id.footer_title2).performClick();
    }

    /** A swipe whose undo time has run out: the list's swipe-undo adapter dismisses the rows. */
    static void swipe(ListView lv, int... pos) {
        // Adapter decorators are unwrapped one by one until one implements OnDismissCallback.
        // Calling onDismiss directly skips the swipe gesture and its undo wait. A plain adapter
        // without the callback would fail the cast.
        android.widget.ListAdapter ad = lv.getAdapter();
        while (!(ad instanceof OnDismissCallback))
            ad = ((BaseAdapterDecorator) ad).getDecoratedBaseAdapter();
        ((OnDismissCallback) ad).onDismiss(lv, pos);
    }

    private ListView queueView() {
        return (ListView) v(R.id.suralist);
    }

    @Test
    public void choosesAReciterAndKeepsIt() throws Exception {
        // Empties the static reciters list so this launch loads it again. The reciter request
        // below then arrives while the load is still running.
        Host.setStatic(PlayerFragment.class, "recitersList", null);
        a = Host.launchQuiet();
        ((ListView) a.findViewById(R.id.menu_drawer)).performItemClick(null, 2, 2);
        // Runs the fragment transaction now, so the toolbar menu already holds the player's
        // reciter item.
        a.getFragmentManager().executePendingTransactions();
        // asked for before the list has loaded: the request waits for it
        a.toolbar.getToolbar().getMenu().performIdentifierAction(R.id.reciter, 0);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The host serves two reciters, and position 0 of the dialog is the first one.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Sample Reciter A", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.text1)).getText().toString());
        // A file under sur/<reciter id>/<sura index> in the external files folder marks a sura as
        // downloaded. It is made for reciter 2 and index 112 before that reciter is chosen, so
        // choosing it reads the file from disk.
        File kept = new File(a.getExternalFilesDir(null), "sur/2/112");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        lv.performItemClick(null, 1, 1);
        // Dialog position 1 is the second reciter, id 2. Choosing it changes the toolbar title and
        // the service's selectedReciter.
        assertEquals("Sample Reciter B", a.toolbar.getToolbar().getTitle().toString());
        assertEquals(2, svc().selectedReciter.id);
        assertEquals(PlayerService.DOWNLOADED, svc().suraStates[112]);

        // Relaunches without writing the preference, so the reciter chosen in the dialog must have
        // been saved.
        openPlayer(-1);
        assertEquals("Sample Reciter B", a.toolbar.getToolbar().getTitle().toString());
        assertEquals(2, svc().selectedReciter.id);
    }

    @Test
    public void queuesAndDownloadsSuras() throws Exception {
        openPlayer(1);
        queue(0, 113);
        queue(0, 111);
        // Order follows the order of ticking, and the second 0 was not added again.
        assertEquals(java.util.Arrays.asList(0, 113, 111), svc().playlistAdapter.getContent());
        assertEquals(3, queueView().getAdapter().getCount());

        v(R.id.list).performClick();
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Unlike the queue, the sura dialog always lists all 114 suras.
        assertEquals(114, lv.getAdapter().getCount());
        // The row's loading view starts a download of sura index 0 for reciter 1. A background
        // thread runs it, hence the wait that follows.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.loading).performClick();
        Host.waitFor(() -> svc().suraStates[0] == PlayerService.DOWNLOADED);
        File f = new File(a.getExternalFilesDir(null), "sur/1/0");
        assertTrue(f.length() > 0);
        assertEquals(a.getString(R.string.downloadOK), Host.message());

        // the server lacks sura 2
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.loading).performClick();
        // The state is already DOWNLOADING right after the click. Once the server answers 404 it
        // goes back to NOT_DOWNLOADED, and the message ends with that status code.
        assertEquals(PlayerService.DOWNLOADING, svc().suraStates[1]);
        Host.waitFor(() -> svc().suraStates[1] == PlayerService.NOT_DOWNLOADED);
        assertEquals(a.getString(R.string.downloadKO) + " 404", Host.message());

        // a swipe deletes the downloaded file
        swipe(lv, 0);
        // Swiping row 0 of the sura dialog deletes the downloaded file instead of removing the
        // row.
        assertFalse(f.exists());
        assertEquals(PlayerService.NOT_DOWNLOADED, svc().suraStates[0]);
        assertEquals(a.getString(R.string.fileDeleted), Host.message());
    }

    /**
     * Stream address of sura 114 (index 113) for reciter 1 on the local host. Files are named by
     * the 1-based sura number padded to three digits.
     */
    private static final String LINK114 = "http://localhost:8642/reciters/1/114.ogg";

    private static String text(View t) {
        return ((TextView) t).getText().toString();
    }

    /**
     * Resource id the play button's current drawable was created from, compared with
     * R.drawable.play or R.drawable.pause.
     */
    private static int icon(View play) {
        return shadowOf(((android.widget.ImageView) play).getDrawable()).getCreatedFromResId();
    }

    /**
     * Advances the main looper's clock. ShadowMediaPlayer's timed events, such as the end of
     * preparation, progress and completion, run on that clock.
     */
    private static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsThroughTheQueue() throws Exception {
        // A one-byte file for sura index 0 makes the service play it from disk. The media info
        // gives it 61 s, and gives the stream of sura 114 125 s.
        File local = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sur/1/0");
        local.getParentFile().mkdirs();
        java.nio.file.Files.write(local.toPath(), new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK114), new ShadowMediaPlayer.MediaInfo(125000, 0));
        openPlayer(1);
        queue(0, 113);

        // sura 1 plays from its file
        queueView().performItemClick(null, 0, 0);
        Host.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());
        // 61000 ms is shown as 01:01 and 125000 ms as 02:05.
        assertEquals("01:01", text(v(R.id.total)));
        assertEquals(R.drawable.pause, icon(v(R.id.play)));
        // Playing puts the service in the foreground with a notification. The last check of this
        // test sees the foreground end.
        assertFalse(shadowOf(svc()).isForegroundStopped());
        assertNotNull(shadowOf(svc()).getLastForegroundNotification());
        // Only the row being played has a background.
        assertNotNull(svc().playlistAdapter.getView(0, null, queueView()).getBackground());
        assertNull(svc().playlistAdapter.getView(1, null, queueView()).getBackground());

        // the seek bar moves the player, the time follows
        android.widget.SeekBar bar = (android.widget.SeekBar) v(R.id.seekBar);
        // fromUser true makes the service seek to 30000 ms. One second later 61000 − 30000 − 1000
        // = 30000 ms remain, shown as 00:30. The pattern also accepts 00:31 because the display
        // update may land just before the full second.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        runFor(1000);
        assertTrue(text(v(R.id.remain)), text(v(R.id.remain)).matches("00:3[01]"));
        assertTrue(bar.getProgress() >= 30000);

        // pause and play; a drag of the seek bar while paused leaves it paused
        v(R.id.play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, mpState());
        assertEquals(R.drawable.play, icon(v(R.id.play)));
        // A drag that starts and stops while paused must not start the player.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(ShadowMediaPlayer.State.PAUSED, mpState());
        v(R.id.play).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());

        // next streams sura 114, previous goes back
        v(R.id.next).performClick();
        Host.idle();
        // Index 113 has no local file, so the stream address becomes the data source.
        assertEquals(DataSource.toDataSource(LINK114), shadowOf(player(svc())).getDataSource());
        assertEquals("02:05", text(v(R.id.total)));
        v(R.id.prev).performClick();
        Host.idle();
        assertEquals("01:01", text(v(R.id.total)));

        // completion plays the next entry; the last one's completion ends the ongoing playing
        runFor(61000);
        assertEquals(1, svc().currentlyPlayed);
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());
        runFor(125000);
        assertTrue(shadowOf(svc()).isForegroundStopped());
    }

    /**
     * Maps a 0-based sura index to its stream source. For example, 2 becomes the file numbered
     * 003.
     */
    private static DataSource link(int sura) {
        return DataSource.toDataSource(String.format("http://localhost:8642/reciters/1/%03d.ogg", sura + 1));
    }

    /**
     * The toolbar's reciter item opens the dialog, and the row at pos is clicked. Position 0 is
     * the first reciter.
     */
    private void chooseReciter(int pos) {
        a.toolbar.getToolbar().getMenu().performIdentifierAction(R.id.reciter, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, pos, pos);
    }

    @Test
    public void playAsksForAReciterAndSurasAndStopsAtTheEnds() throws Exception {
        // Every source gets 60 s and no preparation delay, so preparation ends at the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // No reciter is saved, so play and download-all have no reciter to work with.
        openPlayer(-1);
        v(R.id.play).performClick();
        assertEquals(a.getString(R.string.selectReciterBefore), Host.message());
        // Clears the last message, so the next check cannot pass on the old one.
        Utils.clearMsg();
        v(R.id.list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.header_icon).performClick();  // download all
        assertEquals(a.getString(R.string.selectReciterBefore), Host.message());
        // ths stays empty: without a reciter, download-all starts nothing.
        assertTrue(MainService.ths.isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        chooseReciter(0);
        v(R.id.play).performClick();
        assertEquals(a.getString(R.string.selectSurates), Host.message());

        queue(0, 1, 2);
        // Tapping the third queue row plays index 2 directly.
        queueView().performItemClick(null, 2, 2);
        Host.idle();
        assertEquals(2, svc().currentlyPlayed);
        assertEquals(link(2), shadowOf(player(svc())).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());

        // past the last entry: a message, nothing plays, the index stays on the last
        v(R.id.next).performClick();
        // With the last entry playing, next only shows a message. currentlyPlayed stays 2 and the
        // player is left IDLE, not prepared.
        assertEquals(a.getString(R.string.cantperform), Host.message());
        assertEquals(2, svc().currentlyPlayed);
        assertEquals(ShadowMediaPlayer.State.IDLE, mpState());
        // play from there prepares the last one again
        v(R.id.play).performClick();
        // Play from that IDLE state prepares and starts the same last entry again.
        Host.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());
        Utils.clearMsg();
        v(R.id.prev).performClick();
        v(R.id.prev).performClick();
        // Two steps back from index 2 reach index 0 without any message. A third step back is
        // refused with cantperform.
        Host.idle();
        assertEquals(link(0), shadowOf(player(svc())).getDataSource());
        assertNull(Host.message());
        v(R.id.prev).performClick();
        assertEquals(a.getString(R.string.cantperform), Host.message());
        assertEquals(0, svc().currentlyPlayed);
    }

    @Test
    public void playingIndexFollowsSwapsAndRemovals() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        openPlayer(1);
        queue(0, 1, 2, 3, 4);
        // the first tap plays the tapped entry
        queueView().performItemClick(null, 1, 1);
        // The queue is [0, 1, 2, 3, 4] and index 1 plays.
        Host.idle();
        assertEquals(link(1), shadowOf(player(svc())).getDataSource());
        com.nhaarman.listviewanimations.util.Swappable list =
                (com.nhaarman.listviewanimations.util.Swappable) queueView().getAdapter();
        // currentlyPlayed follows the playing entry. [0,1,2,3,4] becomes [0,2,1,3,4] (playing at
        // 2), then [0,2,3,1,4] (at 3), then [2,0,3,1,4] (still at 3, where sura index 1 now sits).
        list.swapItems(1, 2);  // the playing entry moves down
        assertEquals(2, svc().currentlyPlayed);
        list.swapItems(3, 2);  // another entry takes its place
        assertEquals(3, svc().currentlyPlayed);
        list.swapItems(0, 1);
        assertEquals(3, svc().currentlyPlayed);
        assertEquals(1, svc().playlistAdapter.getItem(3));

        // Removing row 0 gives [0,3,1,4], so the playing entry shifts up to 2. Removing rows 1 and
        // 0 then leaves [1,4], with it at 0.
        swipe(queueView(), 0);
        assertEquals(2, svc().currentlyPlayed);
        swipe(queueView(), 1, 0);  // two rows above, dismissed together
        assertEquals(java.util.Arrays.asList(1, 4), svc().playlistAdapter.getContent());
        assertEquals(0, svc().currentlyPlayed);
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());

        // the playing entry removed: the next one plays
        swipe(queueView(), 0);
        // Removing the playing entry leaves [4], and that entry is prepared and started.
        Host.idle();
        assertEquals(link(4), shadowOf(player(svc())).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());
    }

    @Test
    public void aCallPausesAndItsEndResumes() throws Exception {
        // A 1000 ms preparation delay keeps the player PREPARING until the clock moves one second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
        openPlayer(1);
        queue(0, 1);
        // The shadow's setCallState informs the registered call listeners, as a real phone state
        // change would.
        org.robolectric.shadows.ShadowTelephonyManager tm = shadowOf((TelephonyManager)
                a.getSystemService(android.content.Context.TELEPHONY_SERVICE));
        v(R.id.play).performClick();
        runFor(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());
        // Ringing pauses playback and off-hook keeps it paused. Only idle starts it again.
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        assertEquals(ShadowMediaPlayer.State.PAUSED, mpState());
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "1");
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, "1");
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());

        // a call that rings while the next sura prepares holds it until the call ends
        v(R.id.next).performClick();
        // Next has started preparing index 1. A call rings during that time, so the prepared
        // player waits in PREPARED until the call goes idle.
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        runFor(1000);
        assertEquals(ShadowMediaPlayer.State.PREPARED, mpState());
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, "1");
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());
        assertEquals(link(1), shadowOf(player(svc())).getDataSource());

        // the service's end frees the player and stops listening to calls
        svc().onDestroy();
        // Calling onDestroy directly releases the player (END). After that, a ringing call leaves
        // the pause icon unchanged, so no call listener acts any more.
        assertEquals(ShadowMediaPlayer.State.END, mpState());
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        assertEquals(R.drawable.pause, icon(v(R.id.play)));
    }

    @Test
    public void aStreamThatFailsToPrepareIsPreparedAgainByPlay() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
        openPlayer(1);
        queue(0);
        v(R.id.play).performClick();
        assertEquals(ShadowMediaPlayer.State.PREPARING, mpState());
        // An error reported while preparing leaves the entry unplayed. Pressing play again starts
        // a new preparation, which completes after the 1000 ms delay.
        shadowOf(player(svc())).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // the network fails
        v(R.id.play).performClick();
        assertEquals(ShadowMediaPlayer.State.PREPARING, mpState());
        runFor(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());
    }
}
