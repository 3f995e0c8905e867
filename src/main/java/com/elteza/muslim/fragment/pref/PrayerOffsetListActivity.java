/*
 * Lets the user set a minute offset for each of six prayer times in one list that switches between
 * two screens. On screen 1 the list shows each prayer name with its stored offset; tapping one
 * remembers it and switches to screen 2, a list of offsets from -60 to +60. Picking an offset
 * stores it as an int under that prayer's preference key and returns to screen 1. The back key
 * also returns from screen 2 instead of closing. getCount and getView both read the screen field,
 * so each change to it is followed by notifyDataSetInvalidated.
 */
package com.elteza.muslim.fragment.pref;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.Utils;

import java.util.ArrayList;

public class PrayerOffsetListActivity extends Activity implements AdapterView.OnItemClickListener {
	private Adapter				adapter;
	/**
	 * Preference key resources in the same order as the prayers list, so index n in both refers to
	 * the same prayer.
	 */
	public static final int[]	prefs	= new int[] { R.string.pref_offset_fajr, R.string.pref_offset_shuruq,
			R.string.pref_offset_dhuhr, R.string.pref_offset_asr, R.string.pref_offset_maghrib, R.string.pref_offset_isha };
	private ListView			lv;
	private byte				selectedPrayer;
	/**
	 * 1 is the prayer list and 2 is the offset list for selectedPrayer.
	 */
	private byte				screen	= 1;
	private ArrayList<String>	prayers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.e("MyLocationListActivity", "onCreate");
		setContentView(R.layout.location_main);
		screen = 1;
		lv = (ListView) findViewById(R.id.list);
		adapter = new Adapter(MainActivity.instance);
		prayers = new ArrayList<String>();
		prayers.add(getString(R.string.df_fajr));
		prayers.add(getString(R.string.df_shuruq));
		prayers.add(getString(R.string.df_dhuhr));
		prayers.add(getString(R.string.df_asr));
		prayers.add(getString(R.string.df_maghrib));
		prayers.add(getString(R.string.df_isha));
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		this.setTitle(R.string.pref_offset_title);
		// The shared location layout also holds a sidebar and a popup, which this screen hides.
		findViewById(R.id.sidebar).setVisibility(View.GONE);
		findViewById(R.id.popup).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back from the offset list returns to the prayer list; back from the prayer list closes
		// the activity as usual.
		if (screen == 2) {
			screen = 1;
			adapter.notifyDataSetInvalidated();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		LOG.e("MyDialogPreference", "click");
		if (screen == 1) {
			selectedPrayer = (byte) position;
			screen = 2;
			adapter.notifyDataSetInvalidated();
			// offsets run from -60 to +60, so row 60 is an offset of 0
			lv.setSelection(60);
		} else if (screen == 2) {
			// Row position maps to an offset of position - 60, e.g. row 45 stores -15 and row 60
			// stores 0.
			Utils.getPrefs().edit().putInt(getString(prefs[selectedPrayer]), (position - 60)).commit();
			screen = 1;
			adapter.notifyDataSetInvalidated();
		}
	}

	private class Adapter extends BaseAdapter {
		Activity	context;

		public Adapter(Activity activity) {
			context = activity;
		}

		@Override
		public int getCount() {
			// 121 rows cover -60 to +60 inclusive; 6 rows are the prayers.
			return screen == 2 ? 121 : 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result;
			if (screen == 2) {
				// A row is inflated fresh on every call because the two screens use different
				// layouts, so a recycled view could belong to the other screen.
				result = context.getLayoutInflater().inflate(R.layout.single_textview_lg_md, parent, false);
				((TextView) result.findViewById(R.id.text)).setText("" + (position - 60));
			} else {
				// Shows the prayer name with its stored offset, which reads 0 when nothing is
				// stored.
				result = context.getLayoutInflater().inflate(R.layout.double_textview, parent, false);
				((TextView) result.findViewById(R.id.text1)).setText(prayers.get(position));
				((TextView) result.findViewById(R.id.text2)).setText(""
						+ Utils.getPrefs().getInt(getString(prefs[position]), 0));
			}
			return result;
		}

	}
}
