/*
 * Shows a book as a scrolling list of text lines read from files unpacked from a zip asset, and
 * lets the reader follow links between those files. The first line of each file is a metadata line
 * that sets clicks, dividers and favorites for that file. The openedFile list works as a history
 * stack: loadFile pushes onto it, onBack pops it, and its last entry is the file on screen, which
 * also keys the favorites. A long press switches the toolbar to a selection menu for sharing or
 * copying rows, while the main menu opens favorites and changes the text size.
 */
package com.elteza.muslim.fragment.webview;

import android.app.ListFragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.model.Book;
import com.elteza.muslim.others.GenericAdapter;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.ToolbarManager;
import com.elteza.muslim.others.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * Serves as MainActivity's back handler and as its own row-tap listener, which configureList
 * attaches only for files marked clickable.
 */
public class HtmlListFragment extends ListFragment implements
		MainActivity.ActivityListener, AdapterView.OnItemClickListener {

	/**
	 * Set by newInstance, so it points at the most recently created fragment; the favorites dialog
	 * routes its clicks through it.
	 */
	private static HtmlListFragment instance;
	private static final String FOLDER_NAME = "books";
	private static final String INDEX = "index.txt";
	private static final String METADATA_SEPARATOR = "#";
	private static final String PROP_SEPARATOR = ";";
	private static final String DIVIDER = "divider";
	private static final String FAV = "fav";
	private static final String CLICK = "click";
	private static final String YES = "y";
	private static final String NO = "n";
	private static final String NEW_LINE = "\n";
	private static final String LINK = "link";
	/**
	 * Split limit: a line yields at most three parts, so any further '#' stays inside the third
	 * part.
	 */
	private static final byte NB_LINE_PARTS = 3;
	/**
	 * Paths of opened files in the order they were opened; the last entry is the one displayed.
	 */
	private ArrayList<String> openedFile;
	private String fileMetadata;
	/**
	 * Non-empty lines after the metadata line, in file order; a row's position indexes this list
	 * and the favorites.
	 */
	private List<String> content;
	private Book book;
	private ListView lv;
	private GenericAdapter adapter;
	/**
	 * Position and row view of the last long-pressed row, both written by itemLongClick.
	 */
	private int item;
	private View view;

	/**
	 * Main toolbar menu: fav opens the favorites dialog, while inc and dec change the pixel text
	 * size by 2 and redraw the rows.
	 */
	private Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener(){
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			LOG.e("HtmlListFragment","onOptionsItemSelected");
			switch (item.getItemId()) {
			case R.id.fav:
				popupFav();
				break;
			case R.id.inc:

				// textSize is applied in pixels, so, for example, 42 becomes 44 on the next
				// redraw.
				textSize += 2;
				adapter.notifyDataSetChanged();
				break;
			case R.id.dec:

				textSize -= 2;
				adapter.notifyDataSetChanged();
				break;

			default:

			}
			return true;
		}
	};
	
	/**
	 * The book goes into a plain field; setRetainInstance(true) in onCreate keeps this same
	 * object, and so the field, across activity re-creation.
	 */
	public static HtmlListFragment newInstance(Book b) {

		instance = new HtmlListFragment();
		instance.book = b;

		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.e("HtmlListFragment", "onCreate ");
		// Retaining keeps openedFile, so onActivityCreated can reload the last file instead of
		// unpacking the zip again.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedState) {

		super.onActivityCreated(savedState);
		LOG.e("HtmlListFragment", "onActivityCreated");

		initMenu();
		lv = getListView();
		lv.setOnItemLongClickListener(itemLongClick);

		// A non-empty history means the fragment was retained: the current file is shown again
		// without being pushed a second time.
		if (openedFile != null && !openedFile.isEmpty()) {
			loadFile(openedFile.get(openedFile.size() - 1), false);
			generateAdapter();
		} else {

			openedFile = new ArrayList<String>();
			// First start: unpack <book name>.zip from the assets into the books folder, then open
			// that book's index.txt and record it as the first history entry.
			Utils.unpackZip(Utils.getFolderInRoot(MainActivity.instance,
					FOLDER_NAME),
					Utils.getAssetsRes(MainActivity.instance, book.name + ".zip"));
			loadFile(Utils.getBooksFile(MainActivity.instance, book.name, INDEX),
					true);
			generateAdapter();
		}
	}


	  @Override
	  public void onStart() {
	      super.onStart();
	      // Use the tracker to track views of this screen
	      EasyTracker.getInstance(MainActivity.instance).set(Fields.SCREEN_NAME, getClass().getSimpleName());
	     
	      EasyTracker.getInstance(MainActivity.instance).send(MapBuilder.createAppView().build());

	  }
	  
	/**
	 * Leaving selection mode comes before going back a file. When only the index remains, the
	 * method returns false, so the caller handles back.
	 */
	@Override
	public boolean onBack() {

		boolean handled = false;
		
		
		if (adapter != null && adapter.getSelectionMode()) {
			exitFromSelectionMode();
			handled = true;
		} else if (openedFile != null && openedFile.size() > 1) {

			openedFile.remove(openedFile.size() - 1);
			loadFile(openedFile.get(openedFile.size() - 1), false);
			generateAdapter();
			handled = true;
		}

		return handled;
	}

	

	/**
	 * The first line is read as metadata and configureList runs before the rows are read, so the
	 * tap listener and favorites match the new file. Blank lines are dropped, which keeps row
	 * positions dense.
	 */
	public void loadFile(String name, boolean addToHistory) {

		LOG.e("loadFile", name + " ");
		BufferedReader reader;
		setListShown(false);
		String mLine;
		if (addToHistory) {
			openedFile.add(name);
		}
		content = new ArrayList<String>();

		try {

			final InputStream inputStream = new FileInputStream(name);

			final InputStreamReader streamReader = new InputStreamReader(
					inputStream, "utf8");
			reader = new BufferedReader(streamReader);

			fileMetadata = reader.readLine();
			configureList();

			mLine = reader.readLine();

			while (mLine != null) {

				if (!mLine.isEmpty()) {
					content.add(mLine);
				}
				// Clearing mLine first means a failed read ends the loop instead of adding the
				// same line again.
				mLine = null;
				
				try {
					mLine = reader.readLine();

				} catch (Exception e) {

				}
			}

			reader.close();
			setListShown(true);
			// A newly loaded file always starts scrolled to the top.
			lv.setSelection(0);

		} catch (IOException e) {
			// A file that can't be read leaves the history, and the file shown before it comes
			// back.
			Utils.showMsg(R.string.fileNotFound, Utils.error);
			// The else branch also covers the first index load, which has no earlier file to fall
			// back to.
			if (addToHistory && openedFile.size() > 1) {
				openedFile.remove(openedFile.size() - 1);
				loadFile(openedFile.get(openedFile.size() - 1), false);
			} else
				setListShown(true);
		}
	}

	/**
	 * Defaults when a key is absent: click=n, divider=y, fav=n. For example, "#click=y;fav=y#"
	 * gives a tappable list with 1 px dividers and loads the book's favorites. Without valid
	 * metadata the list is made unclickable and the other settings are left as they were.
	 */
	public void configureList() {

		boolean clickable;
		Properties p = getProperties(fileMetadata);
		if (p == null) {
			lv.setClickable(false);
			lv.setOnItemClickListener(null);
		} else {

			// Only the exact value "y" turns a setting on.
			clickable = p.getProperty(CLICK, NO).equals(YES);
			lv.setClickable(clickable);
			if (clickable) {
				lv.setOnItemClickListener(this);
			}
			lv.setDividerHeight(p.getProperty(DIVIDER, YES).equals(YES) ? 1 : 0);
			fav = p.getProperty(FAV, NO).equals(YES) ? Fav
					.loadFav(Utils.getFileInRoot(MainActivity.instance,
							book.name)) : null;
			refreshMenu();
		}
	}

	/**
	 * "#link=a.txt#Chapter" returns "Chapter". Both "Chapter" and "#Chapter" have fewer than three
	 * parts and come back whole.
	 */
	public String getContent(String s) {

		String[] parsed = s.split(METADATA_SEPARATOR, NB_LINE_PARTS);
		return (s.startsWith(METADATA_SEPARATOR) && parsed.length == NB_LINE_PARTS) ? parsed[2]
				: s;
	}

	/**
	 * Turns the middle part of "#k=v;k2=v2#rest" into Properties by putting each ';' pair on its
	 * own line. It returns null when the string does not start with '#' or splits into fewer than
	 * three parts.
	 */
	public Properties getProperties(String s) {

		LOG.e("getProperties", s + "");
		Properties prop = null;
		String[] parsed = s.split(METADATA_SEPARATOR, NB_LINE_PARTS);
		if (s.startsWith(METADATA_SEPARATOR) && parsed.length >= NB_LINE_PARTS) {

			String part = parsed[1];
			prop = new Properties();
			try {
				prop.load(new StringReader(part.replace(PROP_SEPARATOR, NEW_LINE)));
			} catch (IOException e) {

			}
		}
		return prop;
	}

	/**
	 * In selection mode a tap toggles the row; otherwise the row's link, if any, is followed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (adapter.getSelectionMode()) {

			adapter.toggleSelection(position);
			refreshBarTitle();

		} else {

			itemClicked(content.get(position));
		}
	}

	/**
	 * The link value is a file name inside the book's folder; it is pushed onto the history and a
	 * fresh adapter is built for it.
	 */
	private void itemClicked(String clicked) {

		Properties p = getProperties(clicked);
		if (p != null) {

			String s = p.getProperty(LINK);
			if (s != null) {

				loadFile(Utils.getBooksFile(MainActivity.instance, book.name, s),
						true);
				generateAdapter();
			}

		}

	}

	/**
	 * Non-null only while the current file's metadata has fav=y; it also decides whether rows get
	 * the star icon layout.
	 */
	private Fav fav = null;
	/**
	 * -1 means unset; the first inflated row's default TextView size replaces it.
	 */
	private float textSize = -1;

	/**
	 * Rebuilt after each file load. onPreInflatingView picks the layout, onPostInflatingView
	 * caches the TextView in the row's tag and captures the default size, and onPopulatingView
	 * fills the row, stripping metadata before rendering HTML.
	 */
	private void generateAdapter() {

		adapter = new GenericAdapter(MainActivity.instance);
		adapter.setSelectionColor(getResources().getColor(R.color.alezan));
		adapter.setSelectionMode(false);
		adapter.setGenericListener(new GenericAdapter.GenericListener() {

			@Override
			public void onPostInflatingView(GenericAdapter ruleAdapter, int id,
					View v, ViewGroup parent) {

				if (fav != null) {

					v.findViewById(R.id.icon).setOnClickListener(favClickListener);
				}
				TextView tv = (TextView) v.findViewById(R.id.text);
				v.setTag(tv);

				if (textSize == -1) {
					textSize = tv.getTextSize();
				}
			}

			@Override
			public void onPopulatingView(GenericAdapter ruleAdapter, Object item,
					int position, View v, ViewGroup parent) {

				TextView tv = (TextView) v.getTag();
				tv.setText(Html.fromHtml(getContent((String) item)),
						TextView.BufferType.SPANNABLE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

				if (fav != null) {
					v.findViewById(R.id.icon).setTag(position);

					// Favorites are keyed by current file path plus row position, so the same
					// position in another file is a separate entry.
					if (fav.contains(openedFile.get(openedFile.size() - 1), position)) {
						((ImageView) v.findViewById(R.id.icon))
								.setImageResource(R.drawable.star_on);
					} else {
						((ImageView) v.findViewById(R.id.icon))
								.setImageResource(R.drawable.star_off);
					}
				}
			}

			@Override
			public int onPreInflatingView(GenericAdapter ruleAdapter, int id,
					ViewGroup parent) {

				return fav != null ? R.layout.single_textview_with_icon
						: R.layout.single_textview;
			}
		});
		adapter.setContent(content);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The row position comes from the icon's tag, set in onPopulatingView. Each toggle swaps the
	 * star image and saves the favorites at once.
	 */
	private View.OnClickListener favClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (fav != null) {
				
				if (fav.contains(openedFile.get(openedFile.size() - 1), (Integer) v.getTag())) {
					((ImageView) v).setImageResource(R.drawable.star_off);
					fav.remove(openedFile.get(openedFile.size() - 1), (Integer) v.getTag());
					fav.save(Utils.getFileInRoot(MainActivity.instance, book.name));
				} else {
					((ImageView) v).setImageResource(R.drawable.star_on);
					fav.add(openedFile.get(openedFile.size() - 1), (Integer) v.getTag());
					fav.save(Utils.getFileInRoot(MainActivity.instance, book.name));
				}
			}

		}
	};
	private AdapterView.OnItemClickListener ayaItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {

			if (adapter.getSelectionMode()) {
				adapter.toggleSelection(position);
				refreshBarTitle();
			}
		}
	};

	/**
	 * Swaps the toolbar to the selection menu, turns on selection mode and selects the pressed
	 * row. Returning true stops the long press from also being treated as a tap.
	 */
	private AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View v,
				int position, long arg3) {

			item = position;
			view = v;
			MainActivity.instance.toolbar.setSelectionMenu(R.menu.webviewmenu, itemListener,
					new ToolbarManager.SelectionMenuListener() {

						@Override
						public void restoreMainMenu() {

							// Rebuilding the main menu resets the fav item, so refreshMenu must
							// follow to show or hide it again.
							initMenu();
							refreshMenu();
						}

						@Override
						public void exitSelectionMenu() {
							exitFromSelectionMode();
						}
					});
			adapter.setSelectionColor(getResources().getColor(R.color.alezan));
			adapter.setSelectionMode(true);
			adapter.toggleSelection(position);
			refreshBarTitle();

			return true;

		}
	};

	/**
	 * Lists the current file's favorite positions in ascending order, showing each row's text from
	 * content. A failing getFavList call is treated like an empty list.
	 */
	public void popupFav() {

		if (fav != null) {

			List<Integer> favList = new ArrayList<Integer>();
			try {
				favList.addAll(fav.getFavList(openedFile.get(openedFile.size() - 1)));
			} catch (Exception e) {
				
				Utils.showMsg(R.string.emptyList, Utils.info);
				return;
			}

			if (favList.isEmpty()) {
				
				Utils.showMsg(R.string.emptyList, Utils.info);

			} else {
				Collections.sort(favList);
				final View layout = MainActivity.instance.getLayoutInflater().inflate(
						R.layout.dialog, null);

				final MaterialDialog dialog = new MaterialDialog(
						MainActivity.instance).setContentView(layout)
						.setBackgroundResource(R.drawable.dialog_background);

				ListView lv = ((ListView) layout.findViewById(R.id.listView));

				GenericAdapter adapter = new GenericAdapter(MainActivity.instance);
				adapter.setGenericListener(new GenericAdapter.GenericListener() {

					@Override
					public void onPostInflatingView(
							GenericAdapter ruleAdapter, int id,
							View v, ViewGroup parent) {

					}

					@Override
					public void onPopulatingView(
							GenericAdapter ruleAdapter, Object item,
							int id, View v, ViewGroup parent) {
						TextView tv = ((TextView) v.findViewById(R.id.text));
						tv.setText(Html.fromHtml(getContent(content
								.get(((Integer) item)))),
								TextView.BufferType.SPANNABLE);
						// The tag holds the row position in content, not the position within the
						// dialog list.
						v.setTag(item);
					}

					@Override
					public int onPreInflatingView(
							GenericAdapter ruleAdapter, int id,
							ViewGroup parent) {

						return R.layout.single_textview;
					}
				});
				adapter.setContent(favList);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						// Goes through the static instance and the same itemClicked path as a
						// normal tap, so a linked favorite opens its file and is pushed onto the
						// history.
						HtmlListFragment.instance.itemClicked(content.get((Integer) view.getTag()));
						dialog.dismiss();
					}
				});

				lv.setAdapter(adapter);
				((TextView) layout.findViewById(R.id.header_title))
						.setText(getString(R.string.favorites));
				((TextView) layout.findViewById(R.id.footer_title1))
						.setText(getString(R.string.cancel));
				layout.findViewById(R.id.footer_title2)
						.setVisibility(View.GONE);
				layout.findViewById(R.id.header_icon)
						.setVisibility(View.GONE);
				layout.findViewById(R.id.footer_title1)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});

				dialog.show();
			}

		}

	}

	/**
	 * The fav item is visible only while favorites are enabled; a failure to reach the menu is
	 * logged rather than thrown.
	 */
	public void refreshMenu() {

		try {
			LOG.e("HtmlListFragment", "refreshMenu");

			if (fav == null) {
				MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.fav).setVisible(false);
			} else {
				MainActivity.instance.toolbar.getToolbar().getMenu().findItem(R.id.fav).setVisible(true);
			}
		} catch (Exception e) {
			LOG.e("ReaderFragment", "refreshMenu " + e);
		}
	}

	public void refreshBarTitle() {

		MainActivity.instance.toolbar.getToolbar().setTitleTextColor(getResources().getColor(R.color.puce));
		// While selecting, the title shows the number of selected rows.
		MainActivity.instance.toolbar.getToolbar().setTitle("" + adapter.getSelectionCount());
	}

	public void exitFromSelectionMode() {

		MainActivity.instance.toolbar.exitSelectionMenu();
		adapter.setSelectionMode(false);
	}

	/**
	 * After a share or copy the fragment leaves selection mode. An unknown item returns false and
	 * keeps the selection.
	 */
	Toolbar.OnMenuItemClickListener itemListener = new Toolbar.OnMenuItemClickListener(){
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {

			case R.id.share:

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = itemToString();
				shareBody = shareBody + "\n\n"
						+ MainActivity.instance.getString(R.string.app_name) + " - "
						+ MainActivity.instance.getString(R.string.app_name_ar);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
				break;

			case R.id.copy:

				String copiedText = itemToString();

				// Before Honeycomb only the android.text clipboard exists; later versions store a
				// ClipData holding plain text.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) MainActivity.instance
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(copiedText);
				} else {
					LOG.e("copy", "sup HONEYCOMB");
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) MainActivity.instance
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData
							.newPlainText("Copied Text From Muslim", copiedText);
					clipboard.setPrimaryClip(clip);

				}

				Utils.showMsg(R.string.textCopied, Utils.info);

				break;

			default:
				return false;
			}
			exitFromSelectionMode();
			return true;
		}
	};

	/**
	 * Each selected line loses its metadata and is rendered from HTML to text, with a blank line
	 * after every entry.
	 */
	public String itemToString() {

		List items = adapter.getSelection();
		StringBuilder temp = new StringBuilder();
		for (Object s : items) {
			temp.append(Html.fromHtml(getContent(s.toString())));
			temp.append("\n\n");
		}
		return temp.toString();
	}

	

	/**
	 * Restores the main menu and navigation icon and clears the title left over from a selection
	 * count.
	 */
	private void initMenu(){

		MainActivity.instance.toolbar.resetMainBackgroundColor();
		MainActivity.instance.toolbar.setMainNavigationIcon(R.drawable.ic_drawer);
		MainActivity.instance.toolbar.setMenu(R.menu.adhkar,menuListener);

		MainActivity.instance.toolbar.getToolbar().setTitle("");
	}
}
