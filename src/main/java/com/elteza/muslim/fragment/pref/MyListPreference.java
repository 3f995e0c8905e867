/*
 * Replaces the standard list preference dialog with a MaterialDialog that shows the entries as
 * radio-button rows, with the stored value's row checked. showDialog looks up the stored value's
 * index, builds the dialog view and adapter, and registers this object as the item click listener.
 * onItemClick stores the chosen entry value in the app's shared preferences under this
 * preference's key and closes the dialog. selectedIndex is the state shared by the lookup, the
 * adapter's check marks and the click handler.
 */
package com.elteza.muslim.fragment.pref;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.Utils;

import me.drakeet.materialdialog.MaterialDialog;

public class MyListPreference extends ListPreference implements AdapterView.OnItemClickListener {
	/**
	 * Index into the entry arrays of the row shown as checked; showDialog sets it from the stored
	 * value and onItemClick from the tapped row.
	 */
	private int				selectedIndex;
	private Adapter			adapter;
	private MaterialDialog	dialog;

	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		LOG.e("MyDialogPreference", "MyDialogPreference");
	}

	@Override
	protected void showDialog(Bundle state) {
		LOG.e("MyDialogPreference", "showDialog");
		// Find the index of the stored value among the entry values. If nothing is stored or
		// nothing matches, selectedIndex keeps its previous value, which is 0 the first time.
		String selected = Utils.getPrefs().getString(this.getKey(), null);
		CharSequence[] es = getEntryValues();
		for (int i = 0; i < es.length; i++) {
			if (es[i] != null && es[i].equals(selected)) {
				selectedIndex = i;
				break;
			}
		}
		LOG.e("MyDialogPreference", selected + " " + selectedIndex);
		// The dialog layout supplies a header title, a header icon, two footer labels and the
		// list. Below, the icon and the second footer are hidden and the first footer becomes the
		// cancel button.
		View v = MainActivity.instance.getLayoutInflater().inflate(R.layout.dialog, null);
		ListView list = (ListView) v.findViewById(R.id.listView);
		// Entries are the labels shown to the user; their indices line up with getEntryValues,
		// which the click handler reads at the same index.
		adapter = new Adapter(MainActivity.instance, this.getEntries());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		dialog = new MaterialDialog(MainActivity.instance).setContentView(v).setBackgroundResource(
				R.drawable.dialog_background);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				LOG.e("dialog ", "dismiss");
			}
		});
		((TextView) v.findViewById(R.id.header_title)).setText(this.getTitle());
		((TextView) v.findViewById(R.id.footer_title1)).setText(MainActivity.instance.getString(R.string.cancel));
		v.findViewById(R.id.footer_title2).setVisibility(View.GONE);
		v.findViewById(R.id.header_icon).setVisibility(View.GONE);
		v.findViewById(R.id.footer_title1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		// Redraws the rows so the check mark moves to the new selectedIndex before the dialog
		// closes.
		adapter.notifyDataSetInvalidated();
		// The value is written straight to the shared preferences with commit, not through
		// setValue. Tapping row 2, for example, stores getEntryValues()[2] under getKey(), and any
		// listeners registered on those preferences are notified.
		Utils.getPrefs().edit().putString(getKey(), getEntryValues()[selectedIndex].toString()).commit();
		dialog.dismiss();
	}

	/**
	 * Binds each entry label into a recycled radio-button row, checking only the row at
	 * selectedIndex.
	 */
	private class Adapter extends BaseAdapter {
		private CharSequence[]	content;
		private Activity		context;

		public Adapter(Activity context, CharSequence[] content) {
			this.context = context;
			this.content = content;
		}

		@Override
		public int getCount() {
			return content.length;
		}

		@Override
		public Object getItem(int position) {
			return content[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(R.layout.single_radiobutton, parent, false);
			}
			RadioButton rb = (RadioButton) convertView.findViewById(R.id.rb);
			// Labels are parsed as HTML, so entries can carry markup such as bold text.
			rb.setText(Html.fromHtml(content[position].toString()), TextView.BufferType.SPANNABLE);
			RadioGroup rg = (RadioGroup) convertView.findViewById(R.id.rg);
			// Rows are recycled, so the checked state is reset and set again on every bind.
			// selectedIndex alone decides which row is checked.
			rg.clearCheck();
			if (position == selectedIndex) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}
			return convertView;
		}
	}

}
