/*
 * Shows a reader screen that swaps one main ListView between a list of suras, beside hizb and juz
 * lists, and the ayas of one chosen sura. Tapping a sura, hizb or juz row goes through setAyaView,
 * which loads the aya adapter, attaches the bismellah header and the sidebar, and scrolls to the
 * target aya. The current view, chosen sura and scroll position live in static fields, so they
 * outlast the fragment instance and are restored in onActivityCreated. A long press on an aya
 * starts a selection mode whose toolbar menu bookmarks, compares translations, shares or copies
 * the selected ayas. The fragment also enables or disables the second and third translation
 * preferences on the settings screen as the earlier ones change.
 */
package com.elteza.muslim.fragment.reader;

import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.fragment.pref.PrefsFragment;
import com.elteza.muslim.model.Aya;
import com.elteza.muslim.model.QuranMetadata;
import com.elteza.muslim.others.BookmarksManager;
import com.elteza.muslim.others.GenericAdapter;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.SideBar;
import com.elteza.muslim.others.SurasManager;
import com.elteza.muslim.others.ToolbarManager;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.sqlite.SqliteBase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

public class ReaderFragment extends Fragment implements MainActivity.ActivityListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The two values stored in current_view; refreshMenu, refresh and onBack branch on them.
     */
    private static final byte SURA_VIEW = 0;
    private static final byte AYA_VIEW = 1;
    private ListView hizblist;
    private ListView juzslist;
    private ListView mainlist;
    private View bismellah;
    /**
     * Static, so a new fragment instance reopens whichever view was showing last.
     */
    private static byte current_view = SURA_VIEW;
    /**
     * Static scroll state written by savePos and read by loadPos: index is the first visible row
     * and top is that row's pixel offset.
     */
    private static int index = 0;
    private static int top = 0;
    private BaseAdapter sura_adapter;
    private JuzsAdapter juzs_adapter;
    private HizbAdapter hizb_adapter;
    private AyaAdapter aya_adapter;
    /**
     * Set in onActivityCreated and never cleared here, so it points at the last fragment whose
     * activity was created.
     */
    public static ReaderFragment instance;
    private SideBar sidebar;
    private TextView popuptext;
    /**
     * Static sura number starting at -1; setAyaView treats any value of 0 or below as "no sura
     * chosen" and falls back to the sura list.
     */
    private static int current_sura = -1;
    /**
     * The sura and row captured at the last long press, kept in fields so that itemListener can
     * act on them after the toolbar menu changes.
     */
    private int sura;
    private int aya;

    public static ReaderFragment newInstance() {
        return new ReaderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.e("ReaderFragment", "onCreateView");

        // The header is inflated once per view creation and reused; resetMainList removes it
        // before each switch, so addHeader never adds it twice.
        bismellah = inflater.inflate(R.layout.bismellah_header, null);
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.reader_main, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.e("ReaderFragment", "onCreate ");
        // A retained instance keeps its adapter fields across configuration changes, which is why
        // the adapter creations below check for null first.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        LOG.e("ReaderFragment", "onActivityCreated");

        // The toolbar menu has to be installed before setSuraView or setAyaView calls refreshMenu,
        // because refreshMenu looks items up in that menu.
        initMenu();

        instance = this;

        BookmarksManager.initBookmarks(MainActivity.instance);

        Utils.getPrefs().registerOnSharedPreferenceChangeListener(this);

        mainlist = (ListView) getView().findViewById(R.id.suralist);
        hizblist = (ListView) getView().findViewById(R.id.hizblist);
        juzslist = (ListView) getView().findViewById(R.id.juzslist);
        sidebar = (SideBar) getView().findViewById(R.id.sidebar);

        popuptext = (TextView) getView().findViewById(R.id.popup);

        // Sidebar labels are plain row numbers, and a touched position selects the same row
        // unchanged.
        sidebar.init(mainlist, popuptext, 50, new SideBar.SideBarListener() {
            @Override
            public String getLabel(int pos) {
                return "" + pos;
            }

            @Override
            public int getSelection(int pos) {
                return pos;
            }
        });

        if (juzs_adapter == null)
            juzs_adapter = new JuzsAdapter(MainActivity.instance);
        juzslist.setAdapter(juzs_adapter);
        juzslist.setOnItemClickListener(juzsItemClick);

        if (hizb_adapter == null)
            hizb_adapter = new HizbAdapter(MainActivity.instance);
        hizblist.setAdapter(hizb_adapter);
        hizblist.setOnItemClickListener(hizbItemClick);

        mainlist.setAdapter(sura_adapter);
        // Restores the view saved in the static current_view. Passing -1 keeps the stored
        // current_sura, index is used as the target row, and false keeps the saved scroll from
        // being overwritten before loadPos reapplies it.
        if (current_view == SURA_VIEW)
            setSuraView();
        else if (current_view == AYA_VIEW)
            setAyaView(-1, index, false);
        loadPos();
    }

    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getInstance(MainActivity.instance).set(Fields.SCREEN_NAME, getClass().getSimpleName());
        EasyTracker.getInstance(MainActivity.instance).send(MapBuilder.createAppView().build());

    }

    /**
     * Only the adapter of the active view is told to redraw.
     */
    public void refresh() {
        if (current_view == SURA_VIEW)
            sura_adapter.notifyDataSetChanged();
        else if (current_view == AYA_VIEW)
            aya_adapter.notifyDataSetChanged();
    }


    @Override
    public void onDestroy() {
        LOG.e("ReaderFragment", "onDestroy");
        super.onDestroy();
        // Saving the scroll into the static fields lets the next instance's onActivityCreated put
        // the list back where it was.
        savePos();
        Utils.getPrefs().unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * Detaches aya-view listeners and the header, shows the hizb and juz lists, hides the sidebar,
     * and then restores the static scroll position.
     */
    private void setSuraView() {
        current_view = SURA_VIEW;
        refreshMenu();
        resetMainList();
        hizblist.setVisibility(View.VISIBLE);
        juzslist.setVisibility(View.VISIBLE);
        sidebar.setVisibility(View.GONE);

        if (sura_adapter == null)
            sura_adapter = new SuraAdapter(MainActivity.instance);
        mainlist.setAdapter(sura_adapter);
        mainlist.setOnItemClickListener(suraItemClick);
        loadPos();

    }


    /**
     * save is optional: leaving it out or passing true records the current scroll first, and false
     * skips that. Example: setAyaView(-1, 5, false) reuses current_sura, keeps the saved scroll
     * and scrolls to row 5.
     */
    public void setAyaView(int sura, int aya, boolean... save) {
        if (sura >= 0)
            current_sura = sura;
        if (current_sura <= 0) {
            LOG.e("setAyaView", "1");
            setSuraView();
        } else {

            if (aya_adapter == null)
                aya_adapter = new AyaAdapter(MainActivity.instance);
            aya_adapter.setSura(current_sura);
            // When the adapter cannot load the sura's data, the sura list is shown instead and
            // nothing further is done.
            if (!aya_adapter.refreshData()) {
                setSuraView();
                return;
            }
            // The position is saved while the previous list is still attached, so setSuraView can
            // later return the sura list to the same spot.
            if (save == null || save.length == 0)
                savePos();
            else if (save[0])
                savePos();

            current_view = AYA_VIEW;
            refreshMenu();
            resetMainList();
            sidebar.setVisibility(View.VISIBLE);
            hizblist.setVisibility(View.GONE);
            juzslist.setVisibility(View.GONE);

            // The header is attached before setAdapter.
            addHeader();

            mainlist.setAdapter(aya_adapter);
            aya_adapter.setSelectionMode(false);
            // Touches on the list are also forwarded to the sidebar, so dragging over the list
            // drives the sidebar too.
            mainlist.setOnTouchListener(suralisttouch);
            mainlist.setOnItemLongClickListener(ayaItemLongClick);
            mainlist.setOnItemClickListener(ayaItemClick);
            // The target aya becomes the list's first row at pixel offset 0.
            loadPos(aya, 0);
        }
    }

    private View.OnTouchListener suralisttouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return sidebar.dispatchTouchEvent(event);
        }
    };

    private Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            LOG.e("ReaderFragment", "onOptionsItemSelected");
            // The arrows are bounded by suras 1 and 114. Example: from sura 2, next calls
            // setAyaView(3, 0, false), which opens sura 3 at its top without saving the scroll.
            switch (item.getItemId()) {
                case R.id.prev:
                    if (current_sura == 1)
                        Utils.showMsg(R.string.cantperform, Utils.error);
                    else setAyaView(current_sura - 1, 0, false);
                    break;
                case R.id.next:
                    if (current_sura == 114)
                        Utils.showMsg(R.string.cantperform, Utils.error);
                    else setAyaView(current_sura + 1, 0, false);
                    break;
                case R.id.download: {
                    setDownloadView();
                    break;
                }
                case R.id.bookmarks: {
                    // Bookmarks only open as a popup when at least one exists; otherwise an error
                    // message is shown.
                    if (BookmarksManager.isEmpty()) {
                        Utils.showMsg(R.string.bookmarksNotFound, Utils.error);
                    } else
                        BookmarksManager.popupAllBookmarks();
                }
                break;
                default: {

                }
            }

            // Every item id, known or not, is reported as consumed.
            return true;

        }
    };

    private void addHeader() {
        TextView left = (TextView) bismellah.findViewById(R.id.left);
        TextView right = (TextView) bismellah.findViewById(R.id.right);
        TextView tv = (TextView) bismellah.findViewById(R.id.tv);

        tv.setTypeface(Utils.tf3);
        left.setTypeface(Utils.tf3);
        right.setTypeface(Utils.tf3);

        left.setText(".");
        right.setText("/");
        // The title is the calligraphic sura name for current_sura, indexed from zero, followed by
        // the calligraphic word from SurasManager.
        tv.setText(SurasManager.getCalligraphicSuraName(MainActivity.instance, current_sura - 1) + SurasManager.getCalligraphicSuraWord(MainActivity.instance));

        // Passing false makes the header row not selectable, so taps on it do not select it.
        mainlist.addHeaderView(bismellah, null, false);
        // setLayerType is called through reflection so the header renders with a software layer where available
        try {
            Method setLayerTypeMethod = bismellah.getClass().getMethod("setLayerType", int.class, Paint.class);
            if (setLayerTypeMethod != null) {
                setLayerTypeMethod.invoke(bismellah, View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            LOG.e("ReaderFragment", "addHeader " + e);
        }
        bismellah.invalidate();

    }


    private void setDownloadView() {

        Intent intent = new Intent(MainActivity.instance, DownloadListActivity.class);
        startActivity(intent);

    }

    /**
     * Clears every listener, the header and the adapter so that neither view's handlers leak into
     * the other; both setSuraView and setAyaView call this before attaching their own.
     */
    private void resetMainList() {
        mainlist.setOnTouchListener(null);
        mainlist.setOnScrollListener(null);
        mainlist.setOnHierarchyChangeListener(null);
        mainlist.setOnItemClickListener(null);
        mainlist.setOnItemLongClickListener(null);
        mainlist.removeHeaderView(bismellah);
        mainlist.setAdapter(null);

    }


    @Override
    public boolean onBack() {
        boolean result = true;
        if (aya_adapter != null && aya_adapter.getSelectionMode())
            exitFromSelectionMode();
        else {
            if (current_view == SURA_VIEW)
                result = false;
            else setSuraView();
        }
        return result;
    }

    private AdapterView.OnItemClickListener suraItemClick = new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are zero-based and suras one-based, so row 0 opens sura 1 at its first row.
            setAyaView(position + 1, 0);
        }
    };


    private AdapterView.OnItemClickListener hizbItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Without any Quran database file, jumping to a hizb position would have nothing to
            // load, so only a message is shown.
            HashSet<File> databases = SqliteBase.getInstance(MainActivity.instance).getDatabases();
            if (databases == null || databases.isEmpty()) {
                Utils.showMsg(R.string.quran_not_found, Utils.error);
                return;
            }

            // key encodes sura * 1000 + aya
            int key = QuranMetadata.hizb.keyAt(position);
            // Example: a key of 2142 opens sura 2 and scrolls to row 142.
            setAyaView(key / 1000, key % 1000);
        }
    };


    private AdapterView.OnItemClickListener juzsItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashSet<File> databases = SqliteBase.getInstance(MainActivity.instance).getDatabases();
            if (databases == null || databases.isEmpty()) {
                Utils.showMsg(R.string.quran_not_found, Utils.error);
                return;
            }

            // key encodes sura * 1000 + aya
            int key = QuranMetadata.juzs.keyAt(position);
            // Same decoding as for hizbs, using the juz table.
            setAyaView(key / 1000, key % 1000);
        }
    };
    private AdapterView.OnItemClickListener ayaItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Plain taps do something only in selection mode, where they add the row to the
            // selection or remove it and update the count in the title.
            if (aya_adapter.getSelectionMode()) {
                aya_adapter.toggleSelection(position);
                refreshBarTitle();
            }
        }
    };

    private AdapterView.OnItemLongClickListener ayaItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            aya = position;
            sura = aya_adapter.getSura();

            // Swaps the toolbar to the aya menu; restoreMainMenu reinstalls the main menu and its
            // visibility when selection ends.
            MainActivity.instance.toolbar.setSelectionMenu(R.menu.ayamenu, itemListener, new ToolbarManager.SelectionMenuListener() {
                @Override
                public void restoreMainMenu() {
                    initMenu();
                    refreshMenu();
                }

                @Override
                public void exitSelectionMenu() {
                    exitFromSelectionMode();
                }
            });
            // Only one of the add and delete bookmark items is shown, chosen by whether the
            // long-pressed aya is already bookmarked.
            if (BookmarksManager.containBookmarks(sura, aya)) {
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.addtobookmarks).setVisible(false);
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.deletefrombookmarks).setVisible(true);
            } else {
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.addtobookmarks).setVisible(true);
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.deletefrombookmarks).setVisible(false);
            }
            aya_adapter.setSelectionColor(getResources().getColor(R.color.alezan));
            aya_adapter.setSelectionMode(true);
            // The long-pressed row becomes the first selected item, so the title starts at "1".
            aya_adapter.toggleSelection(position);
            refreshBarTitle();
            return true;
        }
    };
    Toolbar.OnMenuItemClickListener itemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = false;
            // Each action uses the sura and aya from the last long press, except share and copy,
            // which use all selected rows through itemToString.
            switch (item.getItemId()) {
                case R.id.addtobookmarks: {
                    BookmarksManager.addBookmarks(sura, aya);
                    // The adapter is refreshed so the row's bookmark state is redrawn.
                    aya_adapter.notifyDataSetChanged();
                    handled = true;
                    break;
                }
                case R.id.deletefrombookmarks: {
                    BookmarksManager.deleteBookmarks(sura, aya);
                    aya_adapter.notifyDataSetChanged();
                    handled = true;
                    break;
                }
                case R.id.comparetranslation: {
                    compareTranslation1(sura, aya);
                    handled = true;
                    break;
                }
                case R.id.share: {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = itemToString() + MainActivity.instance.getString(R.string.app_name) + " - " +
                            MainActivity.instance.getString(R.string.app_name_ar);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, SurasManager.getSuraTitle(sura, false).toString());
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    handled = true;
                    break;
                }
                case R.id.copy: {
                    String text = itemToString();

                    // Below Honeycomb only the older android.text ClipboardManager exists; newer
                    // releases take a ClipData through android.content.ClipboardManager.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard =
                                (android.text.ClipboardManager) MainActivity.instance.getSystemService(MainActivity.instance.CLIPBOARD_SERVICE);
                        clipboard.setText(text);
                    } else {
                        LOG.e("copy", "sup HONEYCOMB");
                        android.content.ClipboardManager clipboardManager =
                                (android.content.ClipboardManager) MainActivity.instance.getSystemService(MainActivity.instance.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = ClipData.newPlainText("Copied Text From Muslim", text);
                        clipboardManager.setPrimaryClip(clip);
                    }
                    Utils.showMsg(R.string.textCopied, Utils.info);
                    handled = true;
                    break;
                }

            }

            // Only recognised actions end selection mode; an unknown item returns false and leaves
            // the selection as it is.
            if (handled)
                exitFromSelectionMode();

            return handled;
        }
    };


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the three translation keys matter here. The second is enabled only when the first
        // is set and not "none". The third is enabled only when both the first and second are set.
        // Nothing is done before the settings screen has been opened once.
        if (PrefsFragment.instance != null && (MainActivity.instance.getString(R.string.pref_first_quran_id).equals(key)
                || MainActivity.instance.getString(R.string.pref_second_quran_id).equals(key)
                || MainActivity.instance.getString(R.string.pref_third_quran_id).equals(key))) {
            LOG.e("ReaderFragment", "onSharedPreferenceChanged");
            String value = prefs.getString(MainActivity.instance.getString(R.string.pref_first_quran_id), null);
            // Example: with the first translation set to "none", both later ones are disabled
            // whatever the second holds; with a real first and a second of "none", only the third
            // is disabled.
            if (value == null || value.equals(MainActivity.instance.getString(R.string.none))) {
                PrefsFragment.instance.findPreference(MainActivity.instance.getString(R.string.pref_second_quran_id)).setEnabled(false);
                PrefsFragment.instance.findPreference(MainActivity.instance.getString(R.string.pref_third_quran_id)).setEnabled(false);
            } else {
                PrefsFragment.instance.findPreference(MainActivity.instance.getString(R.string.pref_second_quran_id)).setEnabled(true);
                // The second value is read from Utils.getPrefs() rather than from the prefs
                // argument.
                value = Utils.getPrefs().getString(MainActivity.instance.getString(R.string.pref_second_quran_id), null);
                if (value == null || value.equals(MainActivity.instance.getString(R.string.none)))
                    PrefsFragment.instance.findPreference(MainActivity.instance.getString(R.string.pref_third_quran_id)).setEnabled(false);
                else PrefsFragment.instance.findPreference(MainActivity.instance.getString(R.string.pref_third_quran_id)).setEnabled(true);
            }
        }

    }


    public void savePos() {
        // Keeping the child's top offset along with the row index lets loadPos return to the exact
        // pixel scroll, not just to the row's start.
        index = mainlist.getFirstVisiblePosition();
        View v = mainlist.getChildAt(0);
        // An empty list has no child at 0, so the offset falls back to 0.
        top = (v == null) ? 0 : v.getTop();
    }

    public void loadPos() {
        mainlist.setSelectionFromTop(index, top);
    }


    /**
     * Scrolls to row x with its top y pixels below the list's top; unlike the no-argument form, it
     * does not touch the static fields.
     */
    public void loadPos(int x, int y) {
        mainlist.setSelectionFromTop(x, y);
    }

    public void refreshMenu() {
        // Menu lookups are wrapped so that a missing item or toolbar is logged instead of breaking
        // a view switch.
        try {
            LOG.e("ReaderFragment", "refreshMenu");
            LOG.e("ReaderFragment", "current_view " + current_view);
            // Sura view hides the prev and next arrows and shows bookmarks; aya view shows the
            // arrows and hides bookmarks; download stays visible in both.
            if (current_view == SURA_VIEW) {
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.next).setVisible(false);
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.prev).setVisible(false);
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.download).setVisible(true);
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.bookmarks).setVisible(true);
            } else if (current_view == AYA_VIEW) {
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.next).setVisible(true);
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.prev).setVisible(true);
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.download).setVisible(true);
                MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.bookmarks).setVisible(false);
            }
        } catch (Exception e) {
            LOG.e("ReaderFragment", "refreshMenu " + e);
        }
    }

    public void refreshBarTitle() {
        MainActivity.instance.toolbar.getToolbar().setTitleTextColor(getResources().getColor(R.color.puce));
        // The title shows how many rows are selected, e.g. "3" after three rows are picked.
        MainActivity.instance.toolbar.getToolbar().setTitle("" + aya_adapter.getSelectionCount());
    }

    public void exitFromSelectionMode() {
        // The toolbar is restored first and then the adapter drops selection mode.
        MainActivity.instance.toolbar.exitSelectionMenu();
        aya_adapter.setSelectionMode(false);
    }

    /**
     * Each selected row adds its share text followed by a marker holding the row plus one, e.g.
     * row 4 adds " {5}" and a blank line.
     */
    public String itemToString() {
        List list = aya_adapter.getSelection();
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(aya_adapter.getAyaToShare((int) o));
            sb.append(" {" + ((int)o + 1) + "}\n\n");
        }
        return sb.toString();
    }

    private void initMenu() {
        MainActivity.instance.toolbar.resetMainBackgroundColor();
        MainActivity.instance.toolbar.setMainNavigationIcon(R.drawable.ic_drawer);
        // Installing the main menu replaces the aya selection menu, so this is also how
        // restoreMainMenu returns from selection mode.
        MainActivity.instance.toolbar.setMenu(R.menu.main, menuListener);
        MainActivity.instance.toolbar.getToolbar().setTitle("");
    }

    /**
     * Opens a dialog listing available Qurans; choosing one hands its identifier to
     * compareTranslation2 and closes this dialog.
     */
    public void compareTranslation1(int sura, int aya) {
        View layout = MainActivity.instance.getLayoutInflater().inflate(R.layout.dialog, null);
        ListView lv = (ListView) layout.findViewById(R.id.listView);
        final MaterialDialog dialog = new MaterialDialog(MainActivity.instance).
                setContentView(layout).setBackgroundResource(R.drawable.dialog_background);

        // QURAN holds the names shown in the dialog and FILE_NAMES the database identifiers passed
        // to open. Both are read at the same position.
        final SparseArray<List> lists = SqliteBase.getInstance(MainActivity.instance).getAllQuranMetadata2();
        // The adapter shows the QURAN list, while taps read FILE_NAMES at the same position.
        QuranAdapter adapter = new QuranAdapter(MainActivity.instance, lists.get(SqliteBase.QURAN));
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String q = (String) lists.get(SqliteBase.FILE_NAMES).get(position);
                compareTranslation2(sura, aya, q);
                dialog.dismiss();
            }
        });
        ((TextView) layout.findViewById(R.id.header_title)).setText(getString(R.string.comparetranslation));
        layout.findViewById(R.id.header_icon).setVisibility(View.GONE);
        ((TextView) layout.findViewById(R.id.footer_title1)).setText(getString(R.string.cancel));
        // Only one footer button is kept, and it just dismisses the dialog.
        layout.findViewById(R.id.footer_title2).setVisibility(View.GONE);
        layout.findViewById(R.id.footer_title1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void compareTranslation2(int sura, int aya, String q) {
        View layout = MainActivity.instance.getLayoutInflater().inflate(R.layout.dialog, null);
        ListView lv = (ListView) layout.findViewById(R.id.listView);

        // The chosen database is opened before getAya. The translated aya, when that database
        // has it, comes first in the dialog and the current aya second.
        SqliteBase.getInstance(MainActivity.instance).open(q);
        Aya translated = SqliteBase.getInstance(MainActivity.instance).getAya(sura, aya);
        // The current aya is taken from the aya adapter at aya - 1.
        Aya current = (Aya) aya_adapter.getItem(aya - 1);
        ArrayList list = new ArrayList<Aya>();
        if (translated != null)
            list.add(translated);
        list.add(current);
        // Each row inflates single_textview and shows the Aya's toString text.
        GenericAdapter genericAdapter = new GenericAdapter(MainActivity.instance, list);
        genericAdapter.setGenericListener(new GenericAdapter.GenericListener() {
            @Override
            public int onPreInflatingView(GenericAdapter adapter, int position, ViewGroup convertView) {
                return R.layout.single_textview;

            }

            @Override
            public void onPostInflatingView(GenericAdapter adapter, int position, View convertView, ViewGroup parent) {

            }

            @Override
            public void onPopulatingView(GenericAdapter adapter, Object object, int position, View convertView, ViewGroup parent) {
                ((TextView) convertView).setText(object.toString());
            }
        });
        lv.setAdapter(genericAdapter);
        final MaterialDialog dialog = new MaterialDialog(MainActivity.instance).
                setContentView(layout).setBackgroundResource(R.drawable.dialog_background);
        ((TextView) layout.findViewById(R.id.header_title)).setText(getString(R.string.comparetranslation));
        layout.findViewById(R.id.header_icon).setVisibility(View.GONE);
        ((TextView) layout.findViewById(R.id.footer_title1)).setText(getString(R.string.cancel));
        layout.findViewById(R.id.footer_title2).setVisibility(View.GONE);
        // Cancel only dismisses; the database opened above stays open in SqliteBase.
        layout.findViewById(R.id.footer_title1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
