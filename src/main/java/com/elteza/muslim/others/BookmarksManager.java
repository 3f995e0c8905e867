/*
 * Keeps bookmarks as a static map from sura number to the list of bookmarked aya numbers, loaded
 * from a serialised file and rewritten whole after every add or delete. initBookmarks must run
 * first: it stores the Activity used to find the file and creates the map. Until then the query
 * methods answer false or null. The two popup methods show bookmarks in a swipe-to-dismiss list
 * dialog. A tap opens the chosen aya in the reader, a swipe deletes the entry through
 * deleteBookmarks, and closing the dialog refreshes the reader.
 */
package com.elteza.muslim.others;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.fragment.reader.ReaderFragment;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

public class BookmarksManager {

	public final static String FILE_NAME = "bookmarks";
	/**
	 * Activity stored by initBookmarks and used to locate the bookmarks file on every save.
	 */
	private static Activity act;
	// sura, aya
	private static HashMap<Integer, ArrayList<Integer>> bookmarks;

	public static void addBookmarks(Integer sura, Integer aya) {
		// Any failure, including a null map before initBookmarks, is shown to the user.
		try {
			File f = Utils.getFileInRoot(act, BookmarksManager.FILE_NAME);
			// The whole map is written to a new file, which replaces the old one only once it is
			// complete, so a failure keeps the bookmarks saved before.
			File tmp = new File(f.getPath() + ".tmp");
			ObjectOutput output = new ObjectOutputStream(
					new BufferedOutputStream(new FileOutputStream(tmp)));
			try {
				// The aya is appended without a duplicate check, so adding the same aya twice
				// stores it twice, and each deleteBookmarks call removes one copy.
				ArrayList<Integer> ayas = bookmarks.get(sura);
				if (ayas == null) {
					ayas = new ArrayList<Integer>();
					bookmarks.put(sura, ayas);
				}
				ayas.add(aya);
				output.writeObject(bookmarks);
			} finally {
				output.close();
			}
			// renameTo reports failure by returning false, so that case is turned into an
			// exception to reach the error message below.
			if (!tmp.renameTo(f))
				throw new IOException("rename " + tmp);
		} catch (Exception e) {
			Utils.showMsg(R.string.bookmarksNotSaved, Utils.error);
		}
	}

	public static void deleteBookmarks(Integer sura, Integer aya) {

		LOG.e("delete bookmarks", "sura:" + sura + " aya:" + aya);
		try {
			File f = Utils.getFileInRoot(act, BookmarksManager.FILE_NAME);
			// Written as in addBookmarks: a failure keeps the file as it was.
			File tmp = new File(f.getPath() + ".tmp");
			ObjectOutput output = new ObjectOutputStream(
					new BufferedOutputStream(new FileOutputStream(tmp)));
			try {
				// A sura with no bookmarks gives null here; the exception that follows is caught
				// below, the not-saved message is shown, and the bookmarks file is left as it was.
				ArrayList<Integer> ayas = bookmarks.get(sura);
				// aya is an Integer, so this is remove(Object), which drops the first equal value
				// rather than the element at that index.
				ayas.remove(aya);

				// Dropping an emptied sura keeps containSuraBookmarks true only for suras that
				// still have at least one aya.
				if (ayas.isEmpty()) {
					bookmarks.remove(sura);
				}
				output.writeObject(bookmarks);
			} finally {
				output.close();
			}
			if (!tmp.renameTo(f))
				throw new IOException("rename " + tmp);
		} catch (Exception e) {
			Utils.showMsg(R.string.bookmarksNotSaved, Utils.error);
		}
	}

	public static boolean containBookmarks(Integer sura, Integer aya) {
		boolean res = false;
		try {
			// A sura with no list, or a map not yet loaded, throws here, and the method answers
			// false.
			res = bookmarks.get(sura).contains(aya);
		} catch (Exception e) {
		}
		return res;
	}

	public static boolean containSuraBookmarks(Integer sura) {
		boolean res = false;
		try {
			// Before initBookmarks the map is null, and the caught exception leaves the answer
			// false.
			res = bookmarks.containsKey(sura);
		} catch (Exception e) {
		}
		return res;
	}

	public static ArrayList<Integer> getSuraBookmarks(Integer sura) {
		ArrayList<Integer> list = null;
		try {
			// Returns the list stored in the map itself, not a copy, or null for an unbookmarked
			// sura or before initBookmarks.
			list = bookmarks.get(sura);
		} catch (Exception e) {
		}
		return list;
	}

	public static void initBookmarks(Activity a) {

		act = a;
		File f = Utils.getFileInRoot(a, BookmarksManager.FILE_NAME);

		@SuppressWarnings("unchecked")
		HashMap<Integer, ArrayList<Integer>> obj = (HashMap<Integer, ArrayList<Integer>>) Utils
				.deserialise(f);

		// A null result from deserialise starts an empty map, so later adds have somewhere to go.
		if (obj == null)
			BookmarksManager.bookmarks = new HashMap<Integer, ArrayList<Integer>>();
		else
			BookmarksManager.bookmarks = obj;
	}

	public static boolean isEmpty() {
		return bookmarks == null || bookmarks.isEmpty();
	}

	/**
	 * Shows one sura's bookmarks; the sura must have an entry, because the loop below reads its
	 * list directly.
	 */
	public static void popupSuraBookmarks(final int sura) {
		View layout = MainActivity.instance.getLayoutInflater().inflate(
				R.layout.dialog_dynamic, null);

		final MaterialDialog dialog = new MaterialDialog(MainActivity.instance)
				.setContentView(layout).setBackgroundResource(
						R.drawable.dialog_background);
		DynamicListView lv = (DynamicListView) layout
				.findViewById(R.id.listView);
		ArrayList<String> list = new ArrayList<String>();
		// ayalist mirrors the adapter rows by position, so a row index maps to its aya number for
		// taps and swipes.
		final ArrayList<Integer> ayalist = new ArrayList<Integer>();

		ArrayList<Integer> ayas = bookmarks.get(sura);

		for (Integer i : ayas) {
			list.add(SurasManager.getSuraAndAyaTitle(sura, i).toString());
			ayalist.add(i);
		}

		final GenericAdapter aa = new GenericAdapter(MainActivity.instance,
				list);
		aa.setGenericListener(new GenericAdapter.GenericListener() {

			@Override
			public int onPreInflatingView(GenericAdapter a, int pos,
					ViewGroup p) {
				return R.layout.single_textview;
			}

			@Override
			public void onPopulatingView(GenericAdapter a, Object o, int pos,
					View v, ViewGroup p) {

				((TextView) v).setText(o.toString());
			}

			@Override
			public void onPostInflatingView(GenericAdapter a, int position,
					View convertView, ViewGroup parent) {

			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Opens the tapped aya in the reader and closes the dialog.
				ReaderFragment.instance.setAyaView(sura, ayalist.get(position));
				dialog.dismiss();
			}
		});

		ListViewUtils.setTimeUndoLV(lv, aa, new OnDismissCallback() {

			@Override
			public void onDismiss(@NonNull ViewGroup listView,
					@NonNull int[] reverseSortedPositions) {

				// Positions arrive highest first, so removing one row does not shift the indexes
				// still to be handled in this loop.
				for (int position : reverseSortedPositions) {
					try {
						aa.remove(position);
						// deleteBookmarks runs before ayalist.remove, so it still finds the aya at
						// this position.
						BookmarksManager.deleteBookmarks(sura,
								ayalist.get(position));
						ayalist.remove(position);
						// Closing the dialog once the last row is gone also triggers the reader
						// refresh set below.
						if (ayalist.isEmpty())
							dialog.dismiss();
					} catch (Exception e) {
					}

				}
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every close, whether it comes from a tap, a swipe of the last row or
				// Cancel.
				ReaderFragment.instance.refresh();
			}
		});

		((TextView) layout.findViewById(R.id.header_title))
				.setText(MainActivity.instance.getString(R.string.bookmarks));
		((TextView) layout.findViewById(R.id.footer_title1))
				.setText(MainActivity.instance.getString(R.string.cancel));
		// Only the first footer button is used, as Cancel; the second footer button and the header
		// icon are hidden.
		layout.findViewById(R.id.footer_title2)
				.setVisibility(View.GONE);
		layout.findViewById(R.id.header_icon)
				.setVisibility(View.GONE);

		layout.findViewById(R.id.footer_title1)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();

	}

	/**
	 * Lists every bookmark of every sura in the map's iteration order, which for a HashMap follows
	 * no guaranteed sort.
	 */
	public static void popupAllBookmarks() {

		View layout = MainActivity.instance.getLayoutInflater().inflate(
				R.layout.dialog_dynamic, null);

		final MaterialDialog dialog = new MaterialDialog(MainActivity.instance)
				.setContentView(layout).setBackgroundResource(
						R.drawable.dialog_background);
		DynamicListView lv = (DynamicListView) layout
				.findViewById(R.id.listView);
		ArrayList<String> list = new ArrayList<String>();
		// suralist and ayalist run parallel to the adapter rows, so the same index gives each
		// row's sura and aya.
		final ArrayList<Integer> suralist = new ArrayList<Integer>();
		final ArrayList<Integer> ayalist = new ArrayList<Integer>();

		for (Map.Entry<Integer, ArrayList<Integer>> e : bookmarks.entrySet()) {
			for (Integer i : e.getValue()) {
				list.add(SurasManager.getSuraAndAyaTitle(e.getKey(), i)
						.toString());
				suralist.add(e.getKey());
				ayalist.add(i);
			}
		}

		final GenericAdapter aa = new GenericAdapter(MainActivity.instance,
				list);
		aa.setGenericListener(new GenericAdapter.GenericListener() {

			@Override
			public int onPreInflatingView(GenericAdapter a, int pos,
					ViewGroup p) {
				return R.layout.single_textview;
			}

			@Override
			public void onPopulatingView(GenericAdapter a, Object o, int pos,
					View v, ViewGroup p) {

				((TextView) v).setText(o.toString());
			}

			@Override
			public void onPostInflatingView(GenericAdapter a, int position,
					View convertView, ViewGroup parent) {

			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ReaderFragment.instance.setAyaView(suralist.get(position),
						ayalist.get(position));
				dialog.dismiss();
			}
		});

		ListViewUtils.setTimeUndoLV(lv, aa, new OnDismissCallback() {

			@Override
			public void onDismiss(@NonNull ViewGroup listView,
					@NonNull int[] reverseSortedPositions) {

				// As in popupSuraBookmarks, the highest positions come first, and both parallel
				// lists are trimmed at the same index after deleteBookmarks has read them.
				for (int position : reverseSortedPositions) {
					try {
						aa.remove(position);
						BookmarksManager.deleteBookmarks(
								suralist.get(position), ayalist.get(position));
						suralist.remove(position);
						ayalist.remove(position);
						if (ayalist.isEmpty())
							dialog.dismiss();
					} catch (Exception e) {
					}

				}
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				ReaderFragment.instance.refresh();
			}
		});

		((TextView) layout.findViewById(R.id.header_title))
				.setText(MainActivity.instance.getString(R.string.bookmarks));
		((TextView) layout.findViewById(R.id.footer_title1))
				.setText(MainActivity.instance.getString(R.string.cancel));
		layout.findViewById(R.id.footer_title2)
				.setVisibility(View.GONE);
		layout.findViewById(R.id.header_icon)
				.setVisibility(View.GONE);

		layout.findViewById(R.id.footer_title1)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();

	}

}
