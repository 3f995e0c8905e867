/*
 * Lists 240 entries, one per quarter, and draws each as a symbol or short string in the custom
 * typeface. getHizbChar maps a quarter index to that text and is shared with AyaAdapter. The
 * number preference, mirrored in a static flag, chooses between two sets of symbols.
 */
package com.elteza.muslim.fragment.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.others.Utils;

public class HizbAdapter extends BaseAdapter implements OnSharedPreferenceChangeListener {

    /**
     * Static and separate from AyaAdapter's flag, and rows already drawn are not redrawn when it
     * changes.
     */
    private static boolean arabicNumber = false;
    private Activity context;

    public HizbAdapter(Activity con) {
        context = con;

        arabicNumber = Utils.getPrefs().getBoolean(context.getString(R.string.pref_number_id), false);
        Utils.getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int getCount() {

        return 240; // 60 hizbs, 4 quarters each
    }

    @Override
    public Object getItem(int position) {

        // The item is the quarter index itself, boxed as an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The typeface is set only when a row is inflated, and recycled rows keep it.
            convertView = context.getLayoutInflater().inflate(R.layout.art_item, parent, false);
            ((TextView) convertView.findViewById(R.id.text)).setTypeface(Utils.tf);
        }

        ((TextView) convertView.findViewById(R.id.text)).setText(getHizbChar(context, position, arabicNumber));

        return convertView;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (MainActivity.instance.getString(R.string.pref_number_id).equals(key)) {

            arabicNumber = prefs.getBoolean(key, false);

        }
    }

    /**
     * rest is the quarter within a hizb. Quarter 0 yields one character from hizb/4 plus an offset
     * chosen by arabicNumber, so index 8 gives idx 2 and the character 2+248 in arabic mode.
     * Quarters 1 to 3 return resource strings, so index 13 gives onequarter. A negative index
     * leaves rest negative, and the method returns null.
     */
    public static String getHizbChar(Context context, int hizb, boolean arabicNumber) {
        String c = null;
        int rest = hizb % 4; // the quarter within the hizb
        if (rest == 0) {
            int idx = hizb / 4;
            if (arabicNumber) {
                c = "" + (char) (idx + 248);
            } else { // the alphanumeric interpretation
                c = "" + (char) (idx + 308);
            }
        } else {
            if (rest == 1) {
                if (arabicNumber) {
                    c = context.getString(R.string.onequarterAR);
                } else {
                    c = context.getString(R.string.onequarter);
                }
            } else if (rest == 2) {
                if (arabicNumber) {
                    c = context.getString(R.string.onehalfAR);
                } else {
                    c = context.getString(R.string.onehalf);
                }
            } else if (rest == 3) {
                if (arabicNumber) {
                    c = context.getString(R.string.threequarterAR);
                } else {
                    c = context.getString(R.string.threequarter);
                }
            }
        }
        return c;
    }
}
