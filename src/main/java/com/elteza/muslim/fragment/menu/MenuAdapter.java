/*
 * Supplies the navigation drawer's rows. Each title goes into the text view of single_textview,
 * and getView recolours the row that the base adapter builds or recycles.
 */
package com.elteza.muslim.fragment.menu;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elteza.muslim.R;

/**
 * The drawer rows: one title each, in white on the drawer's dark background.
 */
public class MenuAdapter extends ArrayAdapter<String> {

	public MenuAdapter(Activity context, String[] titles) {
		super(context, R.layout.single_textview, R.id.text, titles);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row and fills it with the title.
		TextView tv = (TextView) super.getView(position, convertView, parent);
		tv.setTextColor(Color.WHITE);
		return tv;
	}
}
