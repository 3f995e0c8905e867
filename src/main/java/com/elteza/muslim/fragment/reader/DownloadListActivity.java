/*
 * Shows the catalogue of downloadable Quran texts, read from a serialised raw resource and sorted
 * by language, and marks each row as downloaded, downloading or not downloaded. The downloaded set
 * holds ids already present locally, and the loading set holds list positions with a download
 * running. Binding turns both sets into a byte tag on each row's MyLoading view, and the click
 * listener reads that tag to decide whether to start a download. A download unpacks its zip into
 * the databases folder, then on the UI thread updates the notification, the row icon, both sets
 * and SqliteBase. Swiping a row removes its database file and its downloaded mark.
 */
package com.elteza.muslim.fragment.reader;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.model.Quran;
import com.elteza.muslim.others.GenericAdapter;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.ListViewUtils;
import com.elteza.muslim.others.MyLoading;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.service.MyNotificationManager;
import com.elteza.muslim.sqlite.SqliteBase;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class DownloadListActivity extends Activity {

    /**
     * These row states are stored as Byte tags and must stay byte-typed, because the click handler
     * casts the tag with (Byte) and an int tag would box to Integer and fail that cast.
     */
    public final static byte DOWNLOADED = 2;
    public final static byte DOWNLOADING = 1;
    public final static byte NOT_DOWNLOADED = 3;
    /**
     * Static, so it is shared across instances and replaced on each onCreate.
     */
    private static List<Quran> content;
    private GenericAdapter download_adapter;
    private HashSet<String> downloaded;
    /**
     * Keyed by position rather than id, which holds only because content is sorted once in
     * onCreate and is not reordered while the screen lives.
     */
    private HashSet<Integer> loading;
    private AdapterView.OnItemClickListener downloadItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {

            final MyLoading lo = (MyLoading) view.findViewById(R.id.loading);

            // The tag comes from the row's last bind, so it reflects the two sets as they were at
            // that moment.
            byte tag = (Byte) lo.getTag();
            if (tag == DOWNLOADED) {
                Utils.showMsg(R.string.downloaded, Utils.info);
            } else if (tag == DOWNLOADING) { // do not download the same Quran twice
                Utils.showMsg(R.string.downloadProgress, Utils.info);
            } else {

                // The spinner is shown at once and DownloadStart records the position, so a rebind
                // before completion still shows the row as downloading and a second tap is
                // refused.
                lo.setLoading();
                DownloadStart(pos);

                final Quran q = (Quran) download_adapter.getItem(pos);
                final MyNotificationManager.MyNotif notif = new MyNotificationManager.MyNotif();
                notif.icon = R.drawable.ic_launcher;
                notif.activitycode = MainActivity.EXTRA_CODE_READER;
                notif.content = MainActivity.instance.getString(R.string.downloading) + ": " + q.language + "[" + q.translator + "]";

                // Only the first link of the chosen Quran is fetched.
                Utils.downloadFile(notif, q.links[0], new Utils.DownloadListener() {
                    @Override
                    public void Start(InputStream is) {
                        // Receives the download stream and unpacks the password-protected zip
                        // straight into the app's databases directory.
                        Utils.unpackProtectedZip(Utils.getDatabasesPath(MainActivity.instance), is, Utils.ZIP_PASS);
                    }

                    @Override
                    public void Fail(final int code, final String er) {
                        // Both outcomes post their work to the UI thread, so the views, the sets
                        // and the adapter are changed there.
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyNotificationManager.getNotification(MainActivity.instance, MyNotificationManager.getNotifID(), MainActivity.instance.getString(R.string.downloadKO) + ": " + q.language + "[" + q.translator + "]", R.drawable.ic_launcher, MainActivity.EXTRA_CODE_READER);
                                lo.setEmpty();
                                downloadKO(pos);
                                Utils.showMsg(MainActivity.instance.getResources().getString(R.string.downloadKO) + " " + code, Utils.error);
                            }
                        });


                    }

                    @Override
                    public void Success() {

                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyNotificationManager.getNotification(MainActivity.instance, MyNotificationManager.getNotifID(), MainActivity.instance.getString(R.string.downloadOK) + ": " + q.language + "[" + q.translator + "]", R.drawable.ic_launcher, MainActivity.EXTRA_CODE_READER);
                                lo.setRes(R.drawable.check);
                                downloadOK(pos);
                                Utils.showMsg(R.string.downloadOK, Utils.info);
                                // The new file is registered under q.id, the same id that the
                                // downloaded set uses.
                                SqliteBase.getInstance(MainActivity.instance).addFile(q.id);
                            }
                        });
                    }
                });
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.e("DownloadListActivity", "onCreate");
        this.setContentView(R.layout.dynamic_listview_layout);
        this.setTitle(R.string.download);
        this.setTitleColor(this.getResources().getColor(R.color.alezan));
        Utils.setStatusBarColor(this, this.getResources().getColor(R.color.actionbardark));
        DynamicListView lv = (DynamicListView) this.findViewById(R.id.list);
        lv.setOnItemClickListener(downloadItemClick);

        // the hashset used to load the values into a adapter
        downloaded = new HashSet<String>();
        loading = new HashSet<Integer>();
        // get the list of Qurans to download (it should be constant)
        content = (List<Quran>) Utils.deserialise(Utils.getRawRes(MainActivity.instance, R.raw.ql));
        // Ids from the local metadata decide which catalogue rows start with the check icon.
        ArrayList<Quran> local = SqliteBase.getInstance(MainActivity.instance).getAllQuranMetadata();
        // the list of the downloaded qurans
        for (Quran q : local) {
            downloaded.add(q.id);
        }

        // Sorting by language fixes the positions that the loading set and the click callbacks
        // capture.
        Collections.sort(content, new Comparator<Quran>() {
            @Override
            public int compare(Quran lhs, Quran rhs) {
                return lhs.language.compareTo(rhs.language);
            }
        });
        download_adapter = new GenericAdapter(MainActivity.instance, content);
        download_adapter.setGenericListener(new GenericAdapter.GenericListener() {

            @Override
            public int onPreInflatingView(GenericAdapter adapter, int index, ViewGroup parent) {
                return R.layout.quran_item;
            }

            @Override
            public void onPopulatingView(GenericAdapter adapter, Object item, int position, View convertView, ViewGroup parent) {
                Quran q = (Quran) item;
                MyLoading lo = (MyLoading) convertView.findViewById(R.id.loading);
                // The byte tag set in each branch is what the click listener later reads, and a
                // running download takes precedence over the downloaded mark.
                if (loading.contains(position)) {
                    // the quran is being downloaded
                    lo.setLoading();
                    lo.setTag(DOWNLOADING);
                } else if (downloaded.contains(q.id)) {
                    // the quran is downloaded
                    lo.setRes(R.drawable.check);
                    lo.setTag(DOWNLOADED);
                } else {
                    lo.setEmpty();
                    lo.setTag(NOT_DOWNLOADED);

                }

                ((TextView) convertView.findViewById(R.id.text)).setText(q.language);
                ((TextView) convertView.findViewById(R.id.note)).setText(q.name);
            }
            @Override
            public void onPostInflatingView(GenericAdapter adapter, int position, View convertView, ViewGroup parent) {
            }

        });
        ListViewUtils.setTimeUndoLV(lv, download_adapter, new OnDismissCallback() {

            @Override
            public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {

                for (int position : reverseSortedPositions) {
                    Quran deletedItem = (Quran) download_adapter.getItem(position);
                    // The row stays in content and only its downloaded mark is dropped, so it
                    // redraws as not downloaded and can be fetched again.
                    downloaded.remove(content.get(position).id);
                    download_adapter.notifyDataSetChanged();
                    // removeFile returns false when no file was removed, but the mark is dropped
                    // in either case.
                    if(SqliteBase.getInstance(MainActivity.instance).removeFile(deletedItem.id)){
                        LOG.e("deleteItem", deletedItem.id);
                        Utils.showMsg(R.string.fileDeleted, Utils.info);
                    }else{
                        Utils.showMsg(R.string.fileNotFound, Utils.error);
                    }
                }
            }
        });

    }

    /**
     * Records the id and clears the position, so the next bind shows the check.
     */
    public void downloadOK(int pos) {
        downloaded.add(content.get(pos).id);
        loading.remove(pos);
        download_adapter.notifyDataSetChanged();
    }

    /**
     * Clears only the running state, so the row returns to not downloaded.
     */
    public void downloadKO(int pos) {
        loading.remove(pos);
        download_adapter.notifyDataSetChanged();
    }

    /**
     * Because loading is a HashSet, calling this twice for one position adds nothing the second
     * time.
     */
    public void DownloadStart(int pos) {
        loading.add(pos);
        download_adapter.notifyDataSetChanged();
    }

}
