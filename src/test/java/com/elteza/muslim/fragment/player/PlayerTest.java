package com.elteza.muslim.fragment.player;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.Host;
import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.service.PlayerService;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private MainActivity a;

    /** The last SuperToast message shown (Utils.showMsg), or null. */
    static String msg() throws Exception {
        Class<?> m = Class.forName("com.github.johnpersano.supertoasts.ManagerSuperToast");
        java.lang.reflect.Method gi = m.getDeclaredMethod("getInstance");
        gi.setAccessible(true);
        java.lang.reflect.Field q = m.getDeclaredField("mQueue");
        q.setAccessible(true);
        Object t = ((java.util.Queue<?>) q.get(gi.invoke(null))).peek();
        return t == null ? null : ((com.github.johnpersano.supertoasts.SuperToast) t).getText().toString();
    }

    static MediaPlayer player(PlayerService s) throws Exception {
        java.lang.reflect.Field f = PlayerService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(s);
    }

    static ShadowMediaPlayer.State mpState() throws Exception {
        return shadowOf(player(svc())).getState();
    }

    static PlayerService svc() {
        return PlayerService.getInstance();
    }

    @Before
    public void setUp() {
        Host.serve();
        ShadowDialog.reset();
    }

    /** Launches the app (reciter id saved beforehand, or -1) and opens the player from the menu. */
    private void openPlayer(int reciter) throws Exception {
        Host.reset();
        if (reciter != -1)
            com.elteza.muslim.others.Utils.getPrefs(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putInt("fav_reciter", reciter).commit();
        a = Host.launchQuiet();
        boolean loading = PlayerFragment.recitersList == null;
        ((ListView) a.findViewById(R.id.menu_drawer)).performItemClick(null, 2, 2);
        if (loading)
            Host.waitFor(() -> {
                try {
                    return a.getString(R.string.onlinerep).equals(msg()) || a.getString(R.string.localrep).equals(msg());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        Host.waitFor(() -> PlayerFragment.recitersList != null);
        Host.idle();
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    /** Opens the sura list, ticks the given 0-based suras and adds them to the queue. */
    private void queue(int... suras) {
        v(R.id.list).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = (ListView) d.findViewById(R.id.listView);
        for (int s : suras)
            lv.performItemClick(lv.getAdapter().getView(s, null, lv), s, s);
        d.findViewById(R.id.footer_title2).performClick();
    }

    /** A swipe whose undo time has run out: the list's swipe-undo adapter dismisses the rows. */
    static void swipe(ListView lv, int... pos) {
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
        Host.setStatic(PlayerFragment.class, "recitersList", null);
        Host.reset();
        a = Host.launchQuiet();
        ((ListView) a.findViewById(R.id.menu_drawer)).performItemClick(null, 2, 2);
        a.getFragmentManager().executePendingTransactions();
        // asked for before the list has loaded: the request waits for it
        a.toolbar.getToolbar().getMenu().performIdentifierAction(R.id.reciter, 0);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Sample Reciter A", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.text1)).getText().toString());
        lv.performItemClick(null, 1, 1);
        assertEquals("Sample Reciter B", a.toolbar.getToolbar().getTitle().toString());
        assertEquals(2, svc().selectedReciter.id);

        openPlayer(-1);
        assertEquals("Sample Reciter B", a.toolbar.getToolbar().getTitle().toString());
        assertEquals(2, svc().selectedReciter.id);
    }

    @Test
    public void queuesAndDownloadsSuras() throws Exception {
        openPlayer(1);
        queue(0, 113);
        queue(0, 111);
        assertEquals(java.util.Arrays.asList(0, 113, 111), svc().playlistAdapter.getContent());
        assertEquals(3, queueView().getAdapter().getCount());

        v(R.id.list).performClick();
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals(114, lv.getAdapter().getCount());
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.loading).performClick();
        Host.waitFor(() -> svc().suraStates[0] == PlayerService.DOWLOADED);
        File f = new File(a.getExternalFilesDir(null), "sur/1/0");
        assertTrue(f.length() > 0);
        assertEquals(a.getString(R.string.downloadOK), msg());

        // the server lacks sura 2
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.loading).performClick();
        Host.waitFor(() -> svc().suraStates[1] == PlayerService.NOT_DOWLOADED);
        assertEquals(a.getString(R.string.downloadKO) + " 404", msg());

        // a swipe deletes the downloaded file
        swipe(lv, 0);
        assertFalse(f.exists());
        assertEquals(PlayerService.NOT_DOWLOADED, svc().suraStates[0]);
        assertEquals(a.getString(R.string.fileDeleted), msg());
    }

    private static final String LINK114 = "http://localhost:8642/reciters/1/114.ogg";

    private static String text(View t) {
        return ((TextView) t).getText().toString();
    }

    private static int icon(View play) {
        return shadowOf(((android.widget.ImageView) play).getDrawable()).getCreatedFromResId();
    }

    private static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsThroughTheQueue() throws Exception {
        File local = new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sur/1/0");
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
        assertEquals("01:01", text(v(R.id.total)));
        assertEquals(R.drawable.pause, icon(v(R.id.play)));
        assertFalse(shadowOf(svc()).isForegroundStopped());
        assertNotNull(shadowOf(svc()).getLastForegroundNotification());
        assertNotNull(svc().playlistAdapter.getView(0, null, queueView()).getBackground());
        assertNull(svc().playlistAdapter.getView(1, null, queueView()).getBackground());

        // the seek bar moves the player, the time follows
        android.widget.SeekBar bar = (android.widget.SeekBar) v(R.id.seekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        runFor(1000);
        assertTrue(text(v(R.id.remain)), text(v(R.id.remain)).matches("00:3[01]"));
        assertTrue(bar.getProgress() >= 30000);

        // pause and play
        v(R.id.play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, mpState());
        assertEquals(R.drawable.play, icon(v(R.id.play)));
        v(R.id.play).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());

        // next streams sura 114; past the end a message, previous goes back
        v(R.id.next).performClick();
        Host.idle();
        assertEquals(DataSource.toDataSource(LINK114), shadowOf(player(svc())).getDataSource());
        assertEquals("02:05", text(v(R.id.total)));
        v(R.id.next).performClick();
        assertEquals(a.getString(R.string.cantperform), msg());
        v(R.id.prev).performClick();
        Host.idle();
        assertEquals("01:01", text(v(R.id.total)));

        // completion plays the next entry, the last one's ends playing
        runFor(61000);
        assertEquals(1, svc().currentlyPlayed);
        assertEquals(ShadowMediaPlayer.State.STARTED, mpState());
        runFor(125000);
        assertTrue(shadowOf(svc()).isForegroundStopped());
    }
}
