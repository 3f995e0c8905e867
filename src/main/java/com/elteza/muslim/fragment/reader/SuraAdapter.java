/*
 * Feeds a list with one row per sura, showing names from a string array chosen by the sura-name
 * language preference unless setContent replaces them. The constructor reads the name-language and
 * number-font preferences once. getView styles a row only when it inflates it, and fills each
 * row's text from QuranMetadata by position. Rows of suras that have bookmarks show a marker, and
 * one shared click listener either opens the single bookmark or shows a popup to choose from
 * several.
 */
package com.elteza.muslim.fragment.reader;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elteza.muslim.R;
import com.elteza.muslim.model.QuranMetadata;
import com.elteza.muslim.others.BookmarksManager;
import com.elteza.muslim.others.Utils;

import java.util.ArrayList;

public class SuraAdapter extends BaseAdapter {

    private Activity context;
    /**
     * Indexed by the same zero-based position as the QuranMetadata arrays, so a replacement array
     * must keep sura order for each name to match its type and verse count.
     */
    public String[] content;
    private String suraNameLanguage;
    public boolean arabicNumber = false;
    private String makiya;
    private String madania;

    public SuraAdapter(Activity activity) {
        context = activity;
        // Defaults to "ar" when unset; a value other than "ar" or "tr" gets the default arrays and
        // labels.
        suraNameLanguage = Utils.getPrefs().getString(context.getString(R.string.pref_sura_name_id), "ar");
        arabicNumber = Utils.getPrefs().getBoolean(context.getString(R.string.pref_number_id), false);
        content = getSuraName();
    }

    /**
     * No notifyDataSetChanged here, so the list shows the new names only after the caller
     * refreshes it.
     */
    public void setContent(String[] userSuraContent) {
        content = userSuraContent;
    }

    @Override
    public int getCount() {
        return content.length;
    }

    @Override
    public Object getItem(int pos) {
        return content[pos];
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View child, ViewGroup parent) {

        // Typefaces, text size and labels are applied only on inflation; a recycled row keeps the
        // styling it was given then.
        if (child == null) {
            child = context.getLayoutInflater().inflate(R.layout.sura_item, parent, false);

            if (arabicNumber) {
                ((TextView) child.findViewById(R.id.num)).setTypeface(Utils.tf);
                ((TextView) child.findViewById(R.id.note3)).setTypeface(Utils.tf);
            } else {
                ((TextView) child.findViewById(R.id.num)).setTypeface(null);
                ((TextView) child.findViewById(R.id.note3)).setTypeface(null);
            }

            if (suraNameLanguage.equals("ar")) {
                ((TextView) child.findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                ((TextView) child.findViewById(R.id.text)).setTypeface(Utils.tf3);
                // makiya and madania are shared fields, set on each inflation and read below for
                // every row, recycled ones included.
                makiya = context.getString(R.string.meccan_ar);
                madania = context.getString(R.string.medinan_ar);
                ((TextView) child.findViewById(R.id.note4)).setTypeface(Utils.tf);
                ((TextView) child.findViewById(R.id.note4)).setText(context.getString(R.string.verses_ar));
            } else if (suraNameLanguage.equals("tr")) {
                ((TextView) child.findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                ((TextView) child.findViewById(R.id.text)).setTypeface(null);
                makiya = context.getString(R.string.meccan_tr);
                madania = context.getString(R.string.medinan_tr);
                ((TextView) child.findViewById(R.id.note4)).setTypeface(null);
                ((TextView) child.findViewById(R.id.note4)).setText(context.getString(R.string.verses_tr));
            } else {
                ((TextView) child.findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                ((TextView) child.findViewById(R.id.text)).setTypeface(null);
                makiya = context.getString(R.string.meccan);
                madania = context.getString(R.string.medinan);
                ((TextView) child.findViewById(R.id.note4)).setTypeface(null);
                ((TextView) child.findViewById(R.id.note4)).setText(context.getString(R.string.verses));
            }
        }

        ((TextView) child.findViewById(R.id.note1)).setText(QuranMetadata.type[pos] ? makiya : madania);
        ((TextView) child.findViewById(R.id.note3)).setText(QuranMetadata.ayas[pos] + "");
        ((TextView) child.findViewById(R.id.num)).setText((pos + 1) + " ");
        ((TextView) child.findViewById(R.id.text)).setText(content[pos]);

        // Position 0 is sura 1, so bookmarks are looked up by pos + 1; the else branch hides a
        // marker a recycled row may still show.
        if (BookmarksManager.containSuraBookmarks(pos + 1)) {
            child.findViewById(R.id.bookmarker).setVisibility(View.VISIBLE);
            // The tag carries the zero-based position for the shared listener.
            child.findViewById(R.id.bookmarker).setTag(pos);
            child.findViewById(R.id.bookmarker).setOnClickListener(listener);
        } else {
            child.findViewById(R.id.bookmarker).setVisibility(View.GONE);
        }

        return child;
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Turns the tag back into the one-based sura number, e.g. tag 1 is sura 2.
            ArrayList<Integer> bookmarks = BookmarksManager.getSuraBookmarks((int) v.getTag() + 1);
            if (bookmarks != null && !bookmarks.isEmpty()) {
                // One bookmark jumps straight to its verse; two or more open a popup to choose
                // from.
                if (bookmarks.size() == 1) {
                    ReaderFragment.instance.setAyaView((int) v.getTag() + 1, bookmarks.get(0));
                } else {
                    BookmarksManager.popupSuraBookmarks((int) v.getTag() + 1);
                }
            } else {
                Utils.showMsg(R.string.bookmarksNotFound, Utils.error);
            }
        }
    };

    /**
     * "tr" and "ar" map to their own arrays; any other value gets the default array.
     */
    private String[] getSuraName() {

        String[] arr;

        if (suraNameLanguage.equals("tr")) {
            arr = context.getResources().getStringArray(R.array.sura_array_tr);
        } else if (suraNameLanguage.equals("ar")) {
            arr = context.getResources().getStringArray(R.array.sura_array_ar);
        } else {
            arr = context.getResources().getStringArray(R.array.sura_array);
        }

        return arr;
    }
}
