/*
 * Supplies the rows of a sura reader list, showing up to three Quran texts side by side for each
 * aya. refreshData reads the first, second and third configured text databases through SqliteBase
 * into parallel lists indexed by aya position, and sets the row layout to match how many were
 * loaded. getView then fills one, two or three TextViews and decorates the last one with number,
 * juz, hizb, sajda and bookmark spans. The sura, the three lists and the layout are static, so
 * every instance shares them, and setSura must be called before refreshData for the lists to hold
 * that sura. A preference listener reloads the texts when they change, and a selection list tracks
 * highlighted rows.
 */
package com.elteza.muslim.fragment.reader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.model.Aya;
import com.elteza.muslim.model.QuranMetadata;
import com.elteza.muslim.others.BookmarksManager;
import com.elteza.muslim.others.CustomTypefaceSpan;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.sqlite.SqliteBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AyaAdapter extends BaseAdapter implements OnSharedPreferenceChangeListener {

    /**
     * Mirrors the number preference: it is read in the constructor, updated by the listener, and
     * chooses both the marker characters and the span ranges in setSpanText.
     */
    private static boolean arabicNumber = false;
    /**
     * rowLayout is the row layout for the number of texts loaded: aya_item for one, aya_item2 for
     * two and aya_item3 for three.
     */
    private static int sura, rowLayout;
    /**
     * Parallel lists for the first, second and third texts, where index i in each is the same aya.
     * content2 and content3 are null when that text is not loaded, and all instances share them.
     */
    private static List<Aya> content1, content2, content3;
    private Activity context;
    /**
     * Holds boxed Integer row positions; it stays null until the first toggleSelection in
     * selection mode creates it.
     */
    private List selected; // used to hold which items are selected
    private int selectedbg;
    private boolean selectionmode = false; // true if we are in selectionmode
    private ImageSpan bookmarkSpan;
    /**
     * Two span objects are needed because setting one span object again on the same Spannable only
     * moves it, and the non-arabic case puts the typeface on two separate ranges.
     */
    private CustomTypefaceSpan tfs1, tfs2;

    /**
     * Registering as a listener here means text or number settings changed later reach
     * onSharedPreferenceChanged for as long as this adapter is registered.
     */
    public AyaAdapter(Activity con) {

        context = con;

        tfs1 = new CustomTypefaceSpan("", Utils.tf);
        tfs2 = new CustomTypefaceSpan("", Utils.tf);

        bookmarkSpan = new ImageSpan(context, R.drawable.bookmarker);

        arabicNumber = Utils.getPrefs().getBoolean(context.getString(R.string.pref_number_id), false);
        // check if the translation changed
        Utils.getPrefs().registerOnSharedPreferenceChangeListener(this);

    }

    public int getSura() {
        return sura;
    }

    public void setSura(int suraNumber) {
        sura = suraNumber;
    }

    /**
     * Returns false when no database file exists or when the fallback open fails, and true
     * otherwise, even if only the first text loaded.
     */
    public boolean refreshData() {

        HashSet<File> files = SqliteBase.getInstance(context).getDatabases();
        if (files == null || files.isEmpty()) {
            Utils.showMsg(R.string.quran_not_found, Utils.error);
            return false;
        } else {
            // The old lists are emptied first, and content2 and content3 are also nulled, so
            // neither getView nor getAyaToShare reads a text that is not reloaded below.
            if (content1 != null) content1.clear();
            if (content2 != null) {
                content2.clear();
                content2 = null;
            }
            if (content3 != null) {
                content3.clear();
                content3 = null;
            }
            // the first quran should be selected
            content1 = loadDatabase(R.string.pref_first_quran_id, R.layout.aya_item);
            if (content1 == null) {
                boolean opened;
                String n;
                // The fallback opens the first element of the database set, so HashSet iteration
                // order decides which file is used; the second and third texts are not tried on
                // this path.
                n = ((File) SqliteBase.getInstance(context).getDatabases().toArray()[0]).getName();
                opened = SqliteBase.getInstance(context).open(n);
                if (opened) {
                    content1 = SqliteBase.getInstance(context).getAyatBySura(sura, 1);
                    rowLayout = R.layout.aya_item;
                } else {
                    // problem in the databases
                    return false;
                }


            } else {

                // Each successful load moves rowLayout on, so afterwards it names the layout for
                // the last text loaded. For example, with first and second set and third set to
                // none, the layout is aya_item2. The third text is never tried without the second.
                content2 = loadDatabase(R.string.pref_second_quran_id, R.layout.aya_item2);
                if (content2 == null) return true;
                content3 = loadDatabase(R.string.pref_third_quran_id, R.layout.aya_item3);
                if (content3 == null) return true;
            }
            return true;
        }
    }

    /**
     * Returns the aya list of the current sura for the text named by the given preference. It
     * returns null when the preference is unset, equals the none string, or names a file that will
     * not open, and a failed open also resets the preference to none.
     */
    private List<Aya> loadDatabase(int pref, int layout) {
        List<Aya> temp = null;
        SharedPreferences pf = Utils.getPrefs();
        String name = pf.getString(context.getString(pref), null);
        if (name != null && !name.equals(context.getString(R.string.none))) {

            boolean opened = SqliteBase.getInstance(context).open(name);
            if (opened) {
                // Each successful open moves rowLayout to this layout.
                rowLayout = layout;
                temp = SqliteBase.getInstance(context).getAyatBySura(sura, 1);

            } else {
                // the database could not be opened, reset the preference
                pf.edit().putString(context.getString(pref), context.getString(R.string.none)).commit();
            }
        }
        return temp;
    }

    @Override
    public int getCount() {
        // The row count follows the first text only, while the other lists are read at the same
        // positions, so they must hold at least as many ayas.
        return content1.size();
    }

    @Override
    public Object getItem(int position) {
        return content1.get(position);
    }

    /**
     * Joins the loaded texts of one aya with blank lines. When content2 or content3 is null the
     * append throws, the exception is logged, and the texts appended before it are kept. For
     * example, with one text "abc" the builder holds "abc\n\n" and the trim below returns "abc".
     */
    public String getAyaToShare(int position) {
        StringBuilder s = new StringBuilder();
        try {
            s.append(content1.get(position).textAya).append("\n\n");
            s.append(content2.get(position).textAya).append("\n\n");
            s.append(content3.get(position).textAya).append("\n\n");
        } catch (Exception e) {
            LOG.e("AyaAdapter", "exception in ayatoshare " + e.getMessage());
        }
        // Drops the last two characters, the trailing separator; an empty result skips this.
        if (s.length() > 3) { // delete the trailing \n\n
            s.delete(s.length() - 2, s.length());
        }
        return s.toString();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SpannableStringBuilder sb;

        // A recycled row is reused only when its tag shows it was inflated from the current
        // rowLayout, since a row from another layout lacks text2 or text3. Each new row keeps its
        // own SpannableStringBuilder as the tag of its text view, so later binds clear and refill
        // it instead of allocating.
        if (convertView == null || !((Integer) convertView.getTag()).equals(rowLayout)) {
            convertView = context.getLayoutInflater().inflate(rowLayout, parent, false);
            convertView.setTag(rowLayout);
            sb = new SpannableStringBuilder();
            convertView.findViewById(R.id.text).setTag(sb);
        } else {
            sb = (SpannableStringBuilder) convertView.findViewById(R.id.text).getTag();
            sb.clear();
        }
        // Only the last text column gets the decorated span text, and the earlier columns get
        // plain aya text.
        if (rowLayout == R.layout.aya_item) {
            setSpanText(content1.get(position), sb, (TextView) convertView.findViewById(R.id.text));
        } else if (rowLayout == R.layout.aya_item2) {
            ((TextView) convertView.findViewById(R.id.text)).setText(content1.get(position).textAya);
            setSpanText(content2.get(position), sb, (TextView) convertView.findViewById(R.id.text2));

        } else if (rowLayout == R.layout.aya_item3) {
            ((TextView) convertView.findViewById(R.id.text)).setText(content1.get(position).textAya);
            ((TextView) convertView.findViewById(R.id.text2)).setText(content2.get(position).textAya);
            setSpanText(content3.get(position), sb, (TextView) convertView.findViewById(R.id.text3));

        }
        // position is boxed to Integer for contains, which matches the Integers stored by
        // toggleSelection.
        if (selectionmode && selected != null && selected.contains(position)) {
            convertView.setBackgroundColor(selectedbg);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    /**
     * Builds "text (n) info " and puts the custom typeface on the brackets and markers. With
     * textAya "abc" and indexAya 12, firstpar is 4, the "(", and secpar is 7, the ")". lastindex
     * starts at 1 and grows by one per juz, hizb or sajda marker, so with no markers the range 7
     * to 9 covers ") ". In arabic mode a single span runs from "(" through the markers, so the
     * digits are covered too.
     */
    private void setSpanText(Aya aya, SpannableStringBuilder sb, TextView view) {
        int firstpar = aya.textAya.length() + 1;
        int secpar = firstpar + Integer.toString(aya.indexAya).length() + 1;
        String info = "";
        int lastindex = 1;
        // Keys combine sura and aya as sura*1000+aya, so sura 2 aya 142 gives 2142. The juz value
        // used is the key's index within juzs, not the value stored under it.
        if (QuranMetadata.juzs.get(sura * 1000 + aya.indexAya) != null) {
            int juz = QuranMetadata.juzs.indexOfKey(sura * 1000 + aya.indexAya);
            if (arabicNumber) {
                // Appends one character computed from that index plus an offset that arabicNumber
                // selects.
                info = info + (char) (juz + 404);
            } else {
                info = info + (char) (juz + 371);
            }
            lastindex++;
        }
        if (QuranMetadata.hizb.get(sura * 1000 + aya.indexAya) != null) {
            int hizb = QuranMetadata.hizb.indexOfKey(sura * 1000 + aya.indexAya);
            // The hizb marker comes from HizbAdapter, so the hizb list and the reader show the
            // same text for a given index.
            info = info + HizbAdapter.getHizbChar(context, hizb, arabicNumber);
            lastindex++;
        }
        if (QuranMetadata.sajda.contains(sura * 1000 + aya.indexAya)) {
            info = info + "O";
            lastindex++;
        }
        sb.append(aya.textAya + " (" + aya.indexAya + ") " + info + " ");

        if (arabicNumber) {
            sb.setSpan(tfs1, firstpar, secpar + lastindex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sb.setSpan(tfs1, firstpar, firstpar + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(tfs2, secpar, secpar + lastindex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The bookmark image covers position secpar+lastindex+1, the trailing space appended
        // above, and it is set with flags 0.
        if (BookmarksManager.containBookmarks(sura, aya.indexAya))
            sb.setSpan(bookmarkSpan, secpar + lastindex + 1, secpar + lastindex + 2, 0);

        view.setText(sb);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Any of the three Quran preferences reloads the texts and redraws the rows. The number
        // setting only changes the flag, so rows already drawn keep their digits until they are
        // rebound.
        if (MainActivity.instance.getString(R.string.pref_first_quran_id).equals(key) || MainActivity.instance.getString(R.string.pref_second_quran_id).equals(key) || MainActivity.instance.getString(R.string.pref_third_quran_id).equals(key)) {
            refreshData();
            notifyDataSetChanged();
        } else if (MainActivity.instance.getString(R.string.pref_number_id).equals(key)) {
            arabicNumber = prefs.getBoolean(key, false);
        }
    }

    public void setSelectionColor(int bg) {
        selectedbg = bg;
    }

    /**
     * Leaving selection mode keeps the list, so getSelection still returns the last choices until
     * the next time selection mode is entered.
     */
    public void setSelectionMode(boolean ac) {
        LOG.e("ttt", "selection mode " + ac);
        selectionmode = ac;
        // Start with an empty selection
        if (ac && selected != null) selected.clear();

        notifyDataSetChanged();
    }

    public boolean getSelectionMode() {
        return selectionmode;
    }

    public int getSelectionCount() {
        return selected == null ? 0 : selected.size();
    }

    public List getSelection() {
        return selected;
    }

    /**
     * Toggles membership of pos minus one, so toggleSelection(5) adds or removes 4, which getView
     * then highlights at row 4. Calls made outside selection mode are ignored and create no list.
     */
    public void toggleSelection(Integer pos) {
        if (selectionmode) {
            if (selected == null) selected = new ArrayList();

            pos = pos - 1;
            // The value is looked up first and removed by index, because remove(int) treats its
            // argument as a position and not as a stored value.
            int index = selected.indexOf(pos);
            if (index != -1) {
                selected.remove(index);
            } else {
                selected.add(pos);
            }
            notifyDataSetChanged();
        }
    }
}
