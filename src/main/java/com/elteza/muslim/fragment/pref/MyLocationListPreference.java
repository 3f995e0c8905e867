/*
 * A list preference whose showDialog only logs, so it opens no standard dialog. Its item click
 * handler follows a two-step pattern. A String row is a country and swaps the adapter content to
 * that country's places. A MyLocation row is saved to the shared preferences under this
 * preference's key. The adapter holds the rows in a public content list, which the click handler
 * reads and replaces.
 */
package com.elteza.muslim.fragment.pref;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.MyLocation;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.sqlite.LocationDatabase;

import java.util.List;

public class MyLocationListPreference extends ListPreference implements AdapterView.OnItemClickListener {
	private Adapter	adapter;

	public MyLocationListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		LOG.e("MyDialogPreference", "MyDialogPreference");

	}

	/**
	 * Overrides without calling super, so tapping the preference only logs and shows no dialog.
	 */
	@Override
	protected void showDialog(Bundle state) {
		LOG.e("MyDialogPreference", "showDialog");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LOG.e("MyDialogPreference", "click");
		Object click = adapter.content.get(position);
		if (click instanceof String) {
			// The content is replaced directly through the public field, then the list is told to
			// redraw from it.
			adapter.content = LocationDatabase.getInstance(MainActivity.instance).getPlacesForCountry((String) click);
			adapter.notifyDataSetInvalidated();
		} else if (click instanceof MyLocation) {
			((MyLocation) click).saveToPrefs(Utils.getPrefs(), this.getKey());
		}
	}

	/**
	 * Serves the content list to a list view, one text row per item, using each item's toString.
	 */
	private class Adapter extends BaseAdapter {
		public List			content;
		private Activity	context;

		public Adapter(Activity context, List<String> content) {
			this.context = context;
			this.content = content;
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
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(R.layout.single_textview, parent, false);
			}
			((TextView) convertView.findViewById(R.id.text)).setText(content.get(position).toString());
			return convertView;
		}
	}

}
