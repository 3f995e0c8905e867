/*
 * Lists Quran models in the single-text row layout, replacing the default label with the model's
 * language and name.
 */
package com.elteza.muslim.fragment.reader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elteza.muslim.R;
import com.elteza.muslim.model.Quran;

import java.util.List;

/**
 * Rows of the installed Qurans, labelled "language [name]" as in the settings.
 */
public class QuranAdapter extends ArrayAdapter<Quran> {

    public QuranAdapter(Activity context, List<Quran> qurans) {
        super(context, R.layout.single_textview, R.id.text, qurans);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) super.getView(position, convertView, parent);
        // super.getView has already written the item's toString into the row, and it is
        // overwritten here. For example, language "English" and name "A" give "English [A]"; a
        // null field prints as "null".
        Quran q = getItem(position);
        tv.setText(q.language + " [" + q.name + "]");
        return tv;
    }
}
