/*
 * Shows the app's side menu as a list of eight localized titles. A tap on a row becomes a call on
 * the shared MainActivity instance, which switches the main content or closes the app. The adapter
 * is built once in onCreate and attached in onActivityCreated, once the list view exists. The
 * order of the titles must match the positions handled in onListItemClick.
 */
package com.elteza.muslim.fragment.menu;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;

public class MenuFragment extends ListFragment {
	private MenuAdapter adapter;

	public static MenuFragment newInstance() {
		return new MenuFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.e("MenuFragment", "onActivityCreated ");
		// The fragment is retained across configuration changes, so onCreate and the adapter it
		// builds are not redone when the activity is recreated.
		this.setRetainInstance(true);
		// i indexes the titles array: the eight entries fill indices 0 to 7, and each index is the
		// list position that onListItemClick maps to a screen.
		byte i = 0;
		String[] titles = new String[8];
		titles[i++] = getResources().getString(R.string.home);
		titles[i++] = getResources().getString(R.string.quran);
		titles[i++] = getResources().getString(R.string.player);
		titles[i++] = getResources().getString(R.string.prayerTimes);
		titles[i++] = getResources().getString(R.string.compass);
		titles[i++] = getResources().getString(R.string.adhkar);
		titles[i++] = getResources().getString(R.string.settings);
		titles[i++] = getResources().getString(R.string.exit);
		this.adapter = new MenuAdapter(MainActivity.instance, titles);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOG.e("MenuFragment", "onActivityCreated");

		// no dividers between menu entries
		this.getListView().setDivider(null);
		this.getListView().setDividerHeight(0);

		// The adapter already exists from onCreate; it is attached here because the list view has
		// been created by now.
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions follow the title order from onCreate, e.g. position 3 is the prayer times
		// title and opens that fragment; any other position does nothing.
		switch (position) {
		case 0:
			MainActivity.instance.switchToHomeFragment();
			break;
		case 1:
			MainActivity.instance.switchToReaderFragment();
			break;
		case 2:
			MainActivity.instance.switchToPlayerFragment();
			break;
		case 3:
			MainActivity.instance.switchToPrayerTimesFragment();
			break;
		case 4:
			MainActivity.instance.switchToCompassFragment();
			break;
		case 5:
			MainActivity.instance.switchToHtmlListFragment();
			break;
		case 6:
			MainActivity.instance.switchToPrefFragment(false);
			break;
		case 7:
			// The exit row finishes the host activity instead of switching fragments.
			MainActivity.instance.finish();
			break;
		}
	}

}
