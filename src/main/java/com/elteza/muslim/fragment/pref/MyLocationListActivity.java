/*
 * Lets the user pick a location in two steps. The list first shows every country from the location
 * database, and tapping a country replaces the list with that country's places. Tapping a place
 * saves it to the shared preferences and closes the activity. A SideBar beside the list receives
 * the list's touches and uses the adapter, as its listener, to get a row's first letter and the
 * first row of a letter group. The adapter's content list is the state that both steps and the
 * sidebar read.
 */
package com.elteza.muslim.fragment.pref;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.MyLocation;
import com.elteza.muslim.others.SideBar;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.sqlite.LocationDatabase;

import java.util.List;

public class MyLocationListActivity extends Activity implements AdapterView.OnItemClickListener {
	private Adapter			adapter;
	private TextView		popuptext;
	private SideBar			sidebar;

	/**
	 * Forwards every touch on the list to the sidebar. When the sidebar returns true the touch
	 * counts as consumed, and the list does not handle it itself.
	 */
	private View.OnTouchListener	listtouch	= new View.OnTouchListener() {

											@Override
											public boolean onTouch(View v, MotionEvent event) {
												return sidebar.dispatchTouchEvent(event);
											}
										};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.e("MyLocationListActivity", "onCreate");

		setContentView(R.layout.location_main);

		this.setTitle(R.string.pref_loc_title);
		this.setTitleColor(getResources().getColor(R.color.alezan));
		Utils.setStatusBarColor(this, getResources().getColor(R.color.actionbardark));

		ListView lv = (ListView) findViewById(R.id.list);

		adapter = new Adapter(MainActivity.instance);
		// The list view and the country content are set before the adapter is given to the list
		// and the sidebar, since getCount and the sidebar callbacks read content.
		adapter.setListView(lv);
		adapter.setContent(LocationDatabase.getInstance(MainActivity.instance).getAllCountries());
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		sidebar = (SideBar) findViewById(R.id.sidebar);
		popuptext = (TextView) findViewById(R.id.popup);
		// The sidebar is given the list to scroll, the popup text view and the adapter as its
		// source of labels and positions.
		sidebar.init(lv, popuptext, 40, adapter);
		lv.setOnTouchListener(listtouch);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LOG.e("MyDialogPreference", "click");
		// Rows are told apart by type: a String is a country name and a MyLocation is a place;
		// rows of any other type are ignored.
		Object click = adapter.content.get(position);
		if (click instanceof String) {
			// Replaces the content in place, so the same list and sidebar now work on that
			// country's places; pressing back from here leaves the activity.
			adapter.setContent(LocationDatabase.getInstance(MainActivity.instance).getPlacesForCountry((String) click));
			adapter.notifyDataSetInvalidated();
		} else if (click instanceof MyLocation) {
			((MyLocation) click).saveToPrefs(Utils.getPrefs(), this.getString(R.string.pref_loc_id));
			// Closes right after the place has been saved under the key from pref_loc_id.
			finish();
		}
	}

	/**
	 * Serves the current content list to the list view, and through SideBarListener gives the
	 * sidebar letters and group start rows.
	 */
	private class Adapter extends BaseAdapter implements SideBar.SideBarListener {
		private List		content;
		private Activity	context;
		private ListView	lv;

		public void setListView(ListView lv) {
			this.lv = lv;
		}

		public void setContent(List content) {
			this.content = content;
		}

		public Adapter(Activity context) {
			this.context = context;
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

		private int[]		pfs;

		private Object[]	sfp;

		private Object[]	label;

		/**
		 * Returns the first character of a row's text, or an empty string when content is null or
		 * pos is out of range.
		 */
		@Override
		public String getLabel(int pos) {
			if (content == null) {
				return "";
			} else if (pos >= 0 && pos < content.size()) {
				return content.get(pos).toString().substring(0, 1);
			} else {
				return "";
			}
		}

		/**
		 * Maps a row to the first row of its letter group. Values below 0 clamp to 0 and values
		 * past the end clamp to the last row. Otherwise it walks back until the first letter
		 * changes. Example: for the rows Algeria, Bahrain, Belgium, Benin and section 3, the walk
		 * from Benin reaches Algeria at 0, so it returns 1.
		 */
		@Override
		public int getSelection(int section) {
			int poss;
			if (section < 0) {
				poss = 0;
			} else if (section >= content.size()) {
				poss = content.size() - 1;
			} else {
				// walk back to the first entry sharing the same initial letter
				String c = content.get(section).toString().substring(0, 1);
				for (int i = section; i >= 0; i--) {
					String cc = content.get(i).toString().substring(0, 1);
					if (!c.equals(cc)) {
						poss = i + 1;
						return poss;
					}
				}
				// Reached when no row from 0 to section has a different first letter; section
				// itself is returned.
				poss = section;
			}
			return poss;
		}
	}
}
