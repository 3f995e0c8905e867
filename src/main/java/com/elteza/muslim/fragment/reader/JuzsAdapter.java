/*
 * Supplies a fixed list of thirty juz entries to a list view and renders each one as a single
 * character in the shared typeface from Utils. The constructor reads the number-style preference
 * once and registers the adapter as a preference listener. Later changes to that preference update
 * a static flag, which getView reads on every bind to pick the glyph range.
 */
package com.elteza.muslim.fragment.reader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.others.Utils;

public class JuzsAdapter extends BaseAdapter implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Activity context;
    /**
     * Static, so all instances share the latest value written by the constructor or the listener.
     */
    private static boolean arabicNumber = false;

    public JuzsAdapter(Activity con) {
        this.context = con;
        arabicNumber = Utils.getPrefs().getBoolean(context.getString(R.string.pref_number_id), false);
        Utils.getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int getCount() {
        return 30;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, so position 0 yields 0.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The typeface is set only on inflation, and recycled rows keep it.
            convertView = context.getLayoutInflater().inflate(R.layout.art_item, parent, false);
            ((TextView) convertView.findViewById(R.id.text)).setTypeface(Utils.tf);
        }
        // Each juz label is a single glyph of the custom typeface, offset by position
        if (arabicNumber) {
            ((TextView) convertView.findViewById(R.id.text)).setText("" + (char) (404 + (position)));
        } else {
            ((TextView) convertView.findViewById(R.id.text)).setText("" + (char) (371 + (position)));
        }

        return convertView;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored. The new value only affects rows that getView binds afterwards.
        if (MainActivity.instance.getString(R.string.pref_number_id).equals(key)) {
            JuzsAdapter.arabicNumber = sharedPreferences.getBoolean(key, false);
        }
    }
}
