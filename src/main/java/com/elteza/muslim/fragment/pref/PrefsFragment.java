/*
 * Shows the app's preference screen from an XML resource and fills the three Quran choice lists
 * from the Quran databases found by SqliteBase. onActivityCreated builds one entry set, a leading
 * none choice followed by each database sorted by language, and gives it to all three lists. The
 * second and third lists are enabled only when the earlier choices are set. While the fragment
 * exists it listens to the shared preferences, so a change to the first or second choice applies
 * that enabling rule again. On start it also sends a screen view to analytics.
 */
package com.elteza.muslim.fragment.pref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.model.Quran;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.sqlite.SqliteBase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class PrefsFragment extends PreferenceListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	public interface PreferenceListener {
		void onActivityCreated(PrefsFragment prefsFragment);
	}

	/**
	 * Set in onActivityCreated, which also reads it to find the preferences to enable or disable.
	 */
	public static PrefsFragment instance;

	public static PrefsFragment newInstance() {
		return new PrefsFragment();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(MainActivity.instance).set(Fields.SCREEN_NAME, this.getClass().getSimpleName());
		EasyTracker.getInstance(MainActivity.instance).send(MapBuilder.createAppView().build());
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
		// Registered here and removed in onDestroy, so changes are only handled while the fragment
		// exists.
		Utils.getPrefs().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		LOG.e("PrefsFragment", "onSharedPreferenceChanged");
		LOG.e("PrefsFragment", "pref " + key + " changed");
		// A new first or second Quran choice applies the rule of onActivityCreated at once: the
		// second needs a first that is not "none", and the third needs a second as well.
		String first = getString(R.string.pref_first_quran_id), second = getString(R.string.pref_second_quran_id);
		if (first.equals(key) || second.equals(key)) {
			String none = getString(R.string.none);
			// A missing value counts as none, so an unset first choice disables both the second
			// and the third.
			boolean secondOn = !none.equals(sharedPreferences.getString(first, none));
			findPreference(second).setEnabled(secondOn);
			findPreference(getString(R.string.pref_third_quran_id)).setEnabled(secondOn && !none.equals(sharedPreferences.getString(second, none)));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		instance = this;

		// Adjusts the shared toolbar for this screen: a transparent background, the dark drawer
		// icon, no menu items and an empty title.
		MainActivity.instance.toolbar.setBackgroundColorTransparent();
		MainActivity.instance.toolbar.setMainNavigationIcon(R.drawable.ic_drawer_dark);
		MainActivity.instance.toolbar.removeMenu();
		MainActivity.instance.toolbar.getToolbar().setTitle("");

		HashSet<File> qurans = SqliteBase.getInstance(MainActivity.instance).getDatabases();
		// Each array has one slot more than the number of databases, for the leading none choice
		// that shows the nothing label and stores the none value.
		CharSequence[] entries = new CharSequence[qurans.size() + 1];
		CharSequence[] entriesvalues = new CharSequence[qurans.size() + 1];
		int i = 0;
		entries[i] = MainActivity.instance.getString(R.string.nothing);
		entriesvalues[i++] = MainActivity.instance.getString(R.string.none);
		List<Quran> ll = new ArrayList<Quran>();
		for (File f : qurans) {
			Quran q = SqliteBase.getInstance(MainActivity.instance).getQuranMetadata(f.getName());
			// A database without metadata still gets a row; its language "---" lets it be sorted,
			// and its id and name stay as a new Quran holds them.
			if (q == null) {
				q = new Quran();
				q.language = "---";
				ll.add(q);
			} else {
				ll.add(q);
			}
		}

		// The database set has no defined order, so the entries are sorted by language; the sort
		// is stable, so entries with the same language keep their relative order.
		Collections.sort(ll, new Comparator<Quran>() {

			@Override
			public int compare(Quran lhs, Quran rhs) {
				return lhs.language.compareTo(rhs.language);
			}
		});

		// i continues from 1, after the none choice; each entry shows the language followed by the
		// name in square brackets and stores the Quran's id.
		for (Quran qq : ll) {
			entriesvalues[i] = qq.id;
			entries[i++] = qq.language + " [" + qq.name + "]";
		}
		ListPreference lp;
		lp = (ListPreference) findPreference(MainActivity.instance.getString(R.string.pref_first_quran_id));
		// If the first Quran list is missing from the preference XML, no entries are set and no
		// list is enabled or disabled.
		if (lp == null) {
			LOG.e("PrefsFragment", "pref not found");
		} else {
			lp.setEntries(entries);
			lp.setEntryValues(entriesvalues);
			lp = (ListPreference) findPreference(MainActivity.instance.getString(R.string.pref_second_quran_id));
			lp.setEntries(entries);
			lp.setEntryValues(entriesvalues);
			lp = (ListPreference) findPreference(MainActivity.instance.getString(R.string.pref_third_quran_id));
			lp.setEntries(entries);
			lp.setEntryValues(entriesvalues);
			String value;
			value = Utils.getPrefs().getString(MainActivity.instance.getString(R.string.pref_first_quran_id), null);
			// Same rule as onSharedPreferenceChanged, applied to the stored values when the screen
			// opens: an unset or none first choice disables both later lists.
			if (value == null || value.equals(MainActivity.instance.getString(R.string.none))) {
				instance.findPreference(MainActivity.instance.getString(R.string.pref_second_quran_id)).setEnabled(
						false);
				instance.findPreference(MainActivity.instance.getString(R.string.pref_third_quran_id)).setEnabled(
						false);
			} else {
				instance.findPreference(MainActivity.instance.getString(R.string.pref_second_quran_id)).setEnabled(
						true);
				value = Utils.getPrefs().getString(MainActivity.instance.getString(R.string.pref_second_quran_id), null);
				// With a first choice set, the third list depends only on whether the second
				// choice is unset or none.
				if (value == null || value.equals(MainActivity.instance.getString(R.string.none))) {
					instance.findPreference(MainActivity.instance.getString(R.string.pref_third_quran_id)).setEnabled(
							false);
				} else {
					instance.findPreference(MainActivity.instance.getString(R.string.pref_third_quran_id)).setEnabled(
							true);
				}
			}

		}
	}
}
