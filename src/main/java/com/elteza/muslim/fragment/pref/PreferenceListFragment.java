/*
 * Loads a preference XML and then passes the resulting screen and that XML's resource id to the
 * host activity, so the activity can set up each resource's preferences.
 */
package com.elteza.muslim.fragment.pref;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * A PreferenceFragment that tells its activity, when it implements OnPreferenceAttachedListener,
 * which preference screen it has just loaded.
 */
public class PreferenceListFragment extends PreferenceFragment {

	public interface OnPreferenceAttachedListener {
		void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	@Override
	public void addPreferencesFromResource(int preferencesResId) {
		super.addPreferencesFromResource(preferencesResId);
		// This is null when the fragment is not attached; instanceof is then false and no callback
		// is made.
		Activity a = getActivity();
		if (a instanceof OnPreferenceAttachedListener)
			((OnPreferenceAttachedListener) a).onPreferenceAttached(getPreferenceScreen(), preferencesResId);
	}
}
