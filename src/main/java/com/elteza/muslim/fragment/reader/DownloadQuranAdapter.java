/*
 * Adapter variant of the download list that keeps its own set of downloaded ids and set of loading
 * positions, and supplies undo rows for swipe removal. getView turns the two sets into a spinner,
 * check or empty icon and a byte tag per row, in the same order as the activity's inline binding.
 * Removal and insertion change only the downloaded marks, never the list itself.
 */
package com.elteza.muslim.fragment.reader;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elteza.muslim.R;
import com.elteza.muslim.model.Quran;
import com.elteza.muslim.others.MyLoading;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;

import java.util.HashSet;
import java.util.List;

public class DownloadQuranAdapter extends ArrayAdapter implements UndoAdapter {

    public final static byte DOWNLOADED = 2;
    public final static byte DOWNLOADING = 1;
    public final static byte NOT_DOWNLOADED = 3;
    /**
     * Static, so a new adapter or a call to setContent replaces the list for every instance.
     */
    private static List<Quran> content;
    /**
     * Holds the item of the row bound last and is used only inside getView.
     */
    private Quran temp;
    private Activity context;
    private HashSet<String> downloaded;
    private HashSet<Integer> loading;

    public DownloadQuranAdapter(Activity con, List<Quran> l, List<Quran> local) {

        context = con;
        content = l;
        // the hashset used to load the values into a adapter
        downloaded = new HashSet<String>();
        loading = new HashSet<Integer>();
        // get the list of downloaded qurans, need to be updated
        for (Quran q : local) {
            downloaded.add(q.id);
        }

    }

    public void downloadOK(int pos) {
        downloaded.add(content.get(pos).id);
        loading.remove(pos);
        this.notifyDataSetChanged();
    }

    public void downloadKO(int pos) {
        loading.remove(pos);
        this.notifyDataSetChanged();
    }

    public void DownloadStart(int pos) {
        loading.add(pos);
        this.notifyDataSetChanged();
    }


    /**
     * Swaps in a new catalogue and rebuilds the downloaded ids from scratch. Loading positions are
     * kept, so they must still match the new order.
     */
    public void setContent(List<Quran> l, List<Quran> local) {
        content = l;
        downloaded.clear();
        // the list of the downloaded qurans
        for (Quran q : local) {
            downloaded.add(q.id);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not shorten the list: it unmarks the row's id and returns a Boolean that is true only
     * when the id was marked.
     */
    @Override
    public Object remove(int position) {
        Boolean result = downloaded.remove(content.get(position).id);
        this.notifyDataSetChanged();
        return result;
    }

    /**
     * Marks the id as downloaded; pos is unused, since the row never left the list.
     */
    public void insert(Quran q, int pos) {
        downloaded.add(q.id);
        this.notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return content.size();
    }

    @Override
    public Object getItem(int position) {
        return content.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A single layout is used, so any recycled view can be rebound without a layout check.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.quran_item, parent, false);
        }
        temp = content.get(position);

        MyLoading lo = (MyLoading) convertView.findViewById(R.id.loading);
        if (loading.contains(position)) {
            // the quran is being downloaded
            lo.setLoading();
            lo.setTag(DOWNLOADING);
        } else if (downloaded.contains(temp.id)) {
            // the quran is downloaded
            lo.setRes(R.drawable.check);
            lo.setTag(DOWNLOADED);
        } else {
            lo.setEmpty();
            lo.setTag(NOT_DOWNLOADED);

        }

        ((TextView) convertView.findViewById(R.id.text)).setText(temp.language);
        ((TextView) convertView.findViewById(R.id.note)).setText(temp.name);
        return convertView;
    }

    @Override
    @NonNull
    public View getUndoView(int i, View convertView, @NonNull ViewGroup viewGroup) {
        View view = convertView;
        // The undo row is inflated once and reused unchanged, and the index is unused.
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.undo_row, viewGroup, false);

        return view;
    }

    @NonNull
    @Override
    public View getUndoClickView(@NonNull View view) {
        return view.findViewById(R.id.undo_row_undobutton);
    }

}
