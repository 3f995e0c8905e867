/*
 * Shows one day of prayer times: a header with the Hijri and Gregorian dates, the stored location
 * and a countdown to the next prayer, then six rows with each prayer's time, name and notification
 * icon. onStart fills every part from preferences. The prev and next buttons move the date field
 * by one day and redraw only the dates and times. A Handler refreshes the countdown once a minute.
 * Tapping a row opens a dialog that lists three built-in notification modes and a list of athan
 * sounds; the choice is saved in the preference "<prayer>athan". Sounds can be previewed through
 * the shared mp and playedView fields, and missing ones can be downloaded.
 */
package com.elteza.muslim.fragment.prayertimes;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.model.Athan;
import com.elteza.muslim.others.CustomTypefaceSpan;
import com.elteza.muslim.others.GenericAdapter;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.MyLoading;
import com.elteza.muslim.others.MyLocation;
import com.elteza.muslim.others.MyMediaPlayer;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.service.EventTime;
import com.elteza.muslim.service.MyNotificationManager;
import com.elteza.muslim.service.MyPrayerEventManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import net.sourceforge.jitl.Prayer;

import org.joda.time.DateTime;

public class PrayerTimesFragment extends Fragment {

	/**
	 * Subfolder of the app's external storage where athan files are saved, and where listen and
	 * getDownloadedAthan look for them by the Athan name.
	 */
	public static final String FOLDER_NAME = "athan";
	/**
	 * Per-entry states held in the byte array built by getDownloadedAthan; DOWNLOADING is set only
	 * by the dialog's item click while a download it started is running.
	 */
	public static final byte DOWNLOADING = 0x01;
	public static final byte DOWNLOADED = 0x02;
	public static final byte NOT_DOWNLOADED = 0x03;
	/**
	 * Root view from onCreateView; every setter reaches the header and rows through it, so none of
	 * them can run before inflation.
	 */
	private View lay;
	private ListView lvAthan;
	private GenericAdapter athanAdapter;
	/**
	 * Day whose dates and prayer times are shown. It is set to now in onActivityCreated and moved
	 * by whole days with prev and next. setRemain does not read it.
	 */
	private DateTime date;
	/**
	 * Dialog entries: three built-in modes at indexes 0 to 2, followed by the deserialised sound
	 * list. Rebuilt on each popupAthan call and read by getDownloadedAthan.
	 */
	private List<Athan> athanList;
	private Handler handler;
	/**
	 * Preview player, created on a worker thread in listen and released by stopReadingAthan.
	 */
	private MyMediaPlayer mp;
	/**
	 * Loader view of the row whose preview is preparing or playing, or null when none is. listen
	 * compares it by identity to tell a stop tap from a new choice.
	 */
	private MyLoading playedView = null;

	/**
	 * Releases the preview player and turns the playing row's icon back to the speaker. Both
	 * fields keep their values, so callers that need playedView cleared set it to null themselves.
	 */
	private void stopReadingAthan() {
		if (mp != null)
			mp.release();
		if (playedView != null) {
			playedView.setRes(R.drawable.volume_on);
		}
	}

	public static PrayerTimesFragment newInstance() {
		return new PrayerTimesFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		this.lay = inflater.inflate(R.layout.prayer_time_main, container, false);
		return this.lay;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.e("PrayerTimesFragment", "onActivityCreated ");
		// The instance is retained across configuration changes, so handler, mp and playedView
		// survive a rotation while onCreateView inflates a new lay and onActivityCreated binds to
		// it again.
		this.setRetainInstance(true);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		LOG.e("PrayerTimesFragment", "onActivityCreated");
		// The shared MainActivity toolbar is reset for this screen: default colour, drawer icon,
		// no menu and an empty title.
		MainActivity.instance.toolbar.resetMainBackgroundColor();
		MainActivity.instance.toolbar.setMainNavigationIcon(R.drawable.ic_drawer);
		MainActivity.instance.toolbar.removeMenu();
		MainActivity.instance.toolbar.getToolbar().setTitle("");
		// date is reset to the current moment each time this runs, so a day browsed with prev or
		// next goes back to today after a rotation.
		Calendar calendar = Calendar.getInstance();
		this.date = new DateTime(calendar.getTimeInMillis());
		TextView mainsign = (TextView) this.lay.findViewById(R.id.mainsign);
		try {
			// Switch the view to a software layer, looked up by reflection
			Method setLayerTypeMethod = mainsign.getClass().getMethod("setLayerType", new Class[] { int.class, Paint.class });
			// getMethod throws NoSuchMethodException instead of returning null. Where setLayerType
			// is missing, control goes to the catch and the sign is hidden.
			if (setLayerTypeMethod != null) {
				setLayerTypeMethod.invoke(mainsign, View.LAYER_TYPE_SOFTWARE, null);
			}
			mainsign.setTypeface(Utils.tf);
			mainsign.setText("\u00a0");
		} catch (Exception localException) {
			// Any failure in the block, whether lookup, invoke or typeface, hides the view instead
			// of leaving it half set up.
			mainsign.setVisibility(View.GONE);
			LOG.e("PrayerTimesFragment", "const " + localException);
		}

		// The day buttons are rebound on every call because lay may be a freshly inflated view.
		lay.findViewById(R.id.header).findViewById(R.id.prev).setOnClickListener(this.prevListener);
		lay.findViewById(R.id.header).findViewById(R.id.next).setOnClickListener(this.nextListener);
		// The retained fragment comes back here after a rotation: the last tick is removed first.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		// The first tick comes 60000 ms after this call. onStart draws the first countdown, so the
		// display is never empty while waiting for it.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// While the fragment is detached, setRemain would touch views and resources
					// that are not available, so the update is skipped but still rescheduled.
					if (!(isAdded())) {
						return;
					}
					setRemain();
					LOG.e("PrayerTimesFragment", "handle");
				} finally {
					// Reposted in finally, so the once-a-minute tick continues even when a run is
					// skipped or throws. Only onDestroy, or a new onActivityCreated, stops it.
					handler.postDelayed(this, 60000);
				}
			}
		}, 60000);
	}

	@Override
	public void onDestroy() {
		// Removes every pending tick, so the self-reposting runnable stops once the fragment is
		// destroyed.
		super.onDestroy();
		LOG.e("PrayerTimesFragment", "onDestroy");
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view to Google Analytics under this class's simple name.
		EasyTracker.getInstance(MainActivity.instance).set(Fields.SCREEN_NAME, this.getClass().getSimpleName());

		EasyTracker.getInstance(MainActivity.instance).send(MapBuilder.createAppView().build());
		// Each setter reads preferences again, so settings changed elsewhere appear when the
		// screen returns. setSalatName also attaches the row click listeners, and setSalatVol
		// draws the icons from the values saved by the dialog.
		this.setDate();
		this.setRemain();
		this.setLocation();
		this.setSalatTime();
		this.setSalatName();
		this.setSalatVol();
	}

	/**
	 * Fills the header from date: the Hijri day, month and year, then the Gregorian ones. Both
	 * Utils helpers return their three strings in the order day, month, year.
	 */
	private void setDate() {
		View header = this.lay.findViewById(R.id.header);
		TextView dayar = (TextView) header.findViewById(R.id.dayar);
		TextView monthar = (TextView) header.findViewById(R.id.monthar);
		TextView yearar = (TextView) header.findViewById(R.id.yearar);
		TextView day = (TextView) header.findViewById(R.id.day);
		TextView month = (TextView) header.findViewById(R.id.month);
		TextView year = (TextView) header.findViewById(R.id.year);
		// With the preference off (the default), the digit views keep the typeface they already
		// have. The Arabic month name always uses Utils.tf.
		boolean arabicDigits = Utils.getPrefs().getBoolean(this.getString(R.string.pref_number_id), false);
		if (arabicDigits) {
			day.setTypeface(Utils.tf);
			year.setTypeface(Utils.tf);
			yearar.setTypeface(Utils.tf);
			dayar.setTypeface(Utils.tf);
		}
		monthar.setTypeface(Utils.tf);
		String[] s = Utils.getHijriDate2(MainActivity.instance, this.date);
		dayar.setText(s[0]);
		monthar.setText(s[1]);
		yearar.setText(s[2]);

		s = Utils.getISODate2(MainActivity.instance, this.date);
		day.setText(s[0]);
		month.setText(s[1]);
		year.setText(s[2]);
	}

	private void setLocation() {
		// A null location shows "---"; otherwise the text is "Country-Place".
		MyLocation loc = MyLocation.loadFromPrefs(Utils.getPrefs(), this.getResources().getString(R.string.pref_loc_id));
		if (loc == null)
			((TextView) this.lay.findViewById(R.id.header).findViewById(R.id.tz)).setText("---");
		else
			((TextView) this.lay.findViewById(R.id.header).findViewById(R.id.tz)).setText(loc.getCountryName() + "-" + loc.getPlaceName());
	}

	/**
	 * Highlights the row of the next prayer and writes "<name> <in> HH:MM" into the header. The
	 * prayer comes from MyPrayerEventManager, not from date, so it does not follow the browsed
	 * day.
	 */
	private void setRemain() {
		EventTime et = MyPrayerEventManager.getNextPrayer();
		if (et == null) {
			((TextView) this.lay.findViewById(R.id.header).findViewById(R.id.remain)).setText("---");
		} else {
			LOG.e("PrayerTimesFragment", "setRemain " + et.code + " " + et.time);
			int res = 0;
			// The prefix picks a family of string resources: names are looked up as prefix +
			// "_fajr", prefix + "_in" and so on, with "df" when nothing is stored.
			String prefix = Utils.getPrefs().getString(this.getString(R.string.pref_sura_name_id), "df");
			// All six rows get the plain background first, so that once the next prayer changes
			// only one row keeps the highlight.
			this.lay.findViewById(R.id.fajr).setBackgroundResource(R.drawable.item_background);
			this.lay.findViewById(R.id.shuruq).setBackgroundResource(R.drawable.item_background);
			this.lay.findViewById(R.id.dhuhr).setBackgroundResource(R.drawable.item_background);
			this.lay.findViewById(R.id.asr).setBackgroundResource(R.drawable.item_background);
			this.lay.findViewById(R.id.maghrib).setBackgroundResource(R.drawable.item_background);
			this.lay.findViewById(R.id.isha).setBackgroundResource(R.drawable.item_background);
			// Codes 0 to 5 map to fajr, shuruq, dhuhr, asr, maghrib and isha, the same order as
			// the ptab indexes in setSalatTime.
			switch (et.code) {
				case 0:
					res = this.getResources().getIdentifier(prefix + "_fajr", "string", MainActivity.instance.getPackageName());
					this.lay.findViewById(R.id.fajr).setBackgroundResource(R.drawable.item_background2);
					break;
				case 1:
					res = this.getResources().getIdentifier(prefix + "_shuruq", "string", MainActivity.instance.getPackageName());
					this.lay.findViewById(R.id.shuruq).setBackgroundResource(R.drawable.item_background2);
					break;
				case 2:
					res = this.getResources().getIdentifier(prefix + "_dhuhr", "string", MainActivity.instance.getPackageName());
					this.lay.findViewById(R.id.dhuhr).setBackgroundResource(R.drawable.item_background2);
					break;
				case 3:
					res = this.getResources().getIdentifier(prefix + "_asr", "string", MainActivity.instance.getPackageName());
					this.lay.findViewById(R.id.asr).setBackgroundResource(R.drawable.item_background2);
					break;
				case 4:
					res = this.getResources().getIdentifier(prefix + "_maghrib", "string", MainActivity.instance.getPackageName());
					this.lay.findViewById(R.id.maghrib).setBackgroundResource(R.drawable.item_background2);
					break;
				case 5:
					res = this.getResources().getIdentifier(prefix + "_isha", "string", MainActivity.instance.getPackageName());
					this.lay.findViewById(R.id.isha).setBackgroundResource(R.drawable.item_background2);
					break;
			}
			int in = this.getResources().getIdentifier(prefix + "_in", "string", MainActivity.instance.getPackageName());
			TextView tv = (TextView) this.lay.findViewById(R.id.header).findViewById(R.id.remain);
			String tt = this.getString(res) + " " + this.getString(in) + " ";
			// et.time is split as seconds. For example, 5400 gives hour 1 and min (5400 % 3600) /
			// 60 = 30, shown as "01:30". Leftover seconds are dropped, so 5459 also shows 01:30.
			int hour = (int) (et.time / (60 * 60));
			int min = (int) ((et.time % (60 * 60)) / 60);

			boolean arabicDigits = Utils.getPrefs().getBoolean(this.getString(R.string.pref_number_id), false);
			if (arabicDigits) {
				CustomTypefaceSpan tfs1 = new CustomTypefaceSpan("", Utils.tf);
				SpannableStringBuilder text = new SpannableStringBuilder();
				text.append(tt + String.format("%02d:%02d", hour, min));
				// The span covers the five characters after tt, the "HH:MM" part, so only the
				// digits get Utils.tf and the words keep the default font.
				text.setSpan(tfs1, tt.length(), tt.length() + 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				tv.setText(text);
			} else
				tv.setText(tt + String.format("%02d:%02d", hour, min));
		}
	}

	/**
	 * Asks Utils.getPrayerTimes for the six times of date. On null every row shows "---";
	 * otherwise ptab[0] to ptab[5] fill the rows in the order fajr to isha.
	 */
	private void setSalatTime() {
		Prayer[] ptab = Utils.getPrayerTimes(MainActivity.instance, this.date);
		if (ptab == null) {
			((TextView) this.lay.findViewById(R.id.fajr).findViewById(R.id.salattime)).setText("---");
			((TextView) this.lay.findViewById(R.id.shuruq).findViewById(R.id.salattime)).setText("---");
			((TextView) this.lay.findViewById(R.id.dhuhr).findViewById(R.id.salattime)).setText("---");
			((TextView) this.lay.findViewById(R.id.asr).findViewById(R.id.salattime)).setText("---");
			((TextView) this.lay.findViewById(R.id.maghrib).findViewById(R.id.salattime)).setText("---");
			((TextView) this.lay.findViewById(R.id.isha).findViewById(R.id.salattime)).setText("---");
		} else {
			// The typeface is set in both branches; null returns the time views to the default, so
			// turning the preference off takes effect on the next redraw.
			boolean arabicDigits = Utils.getPrefs().getBoolean(this.getString(R.string.pref_number_id), false);
			if (arabicDigits) {
				((TextView) this.lay.findViewById(R.id.fajr).findViewById(R.id.salattime)).setTypeface(Utils.tf);
				((TextView) this.lay.findViewById(R.id.shuruq).findViewById(R.id.salattime)).setTypeface(Utils.tf);
				((TextView) this.lay.findViewById(R.id.dhuhr).findViewById(R.id.salattime)).setTypeface(Utils.tf);
				((TextView) this.lay.findViewById(R.id.asr).findViewById(R.id.salattime)).setTypeface(Utils.tf);
				((TextView) this.lay.findViewById(R.id.maghrib).findViewById(R.id.salattime)).setTypeface(Utils.tf);
				((TextView) this.lay.findViewById(R.id.isha).findViewById(R.id.salattime)).setTypeface(Utils.tf);
			} else {
				((TextView) this.lay.findViewById(R.id.fajr).findViewById(R.id.salattime)).setTypeface(null);
				((TextView) this.lay.findViewById(R.id.shuruq).findViewById(R.id.salattime)).setTypeface(null);
				((TextView) this.lay.findViewById(R.id.dhuhr).findViewById(R.id.salattime)).setTypeface(null);
				((TextView) this.lay.findViewById(R.id.asr).findViewById(R.id.salattime)).setTypeface(null);
				((TextView) this.lay.findViewById(R.id.maghrib).findViewById(R.id.salattime)).setTypeface(null);
				((TextView) this.lay.findViewById(R.id.isha).findViewById(R.id.salattime)).setTypeface(null);
			}
			((TextView) this.lay.findViewById(R.id.fajr).findViewById(R.id.salattime)).setText(ptab[0].toString());
			((TextView) this.lay.findViewById(R.id.shuruq).findViewById(R.id.salattime)).setText(ptab[1].toString());
			((TextView) this.lay.findViewById(R.id.dhuhr).findViewById(R.id.salattime)).setText(ptab[2].toString());
			((TextView) this.lay.findViewById(R.id.asr).findViewById(R.id.salattime)).setText(ptab[3].toString());
			((TextView) this.lay.findViewById(R.id.maghrib).findViewById(R.id.salattime)).setText(ptab[4].toString());
			((TextView) this.lay.findViewById(R.id.isha).findViewById(R.id.salattime)).setText(ptab[5].toString());
		}
	}

	/**
	 * Writes each row's localised name and tags the row with its prayer key. popupAthan receives
	 * that key and builds from it the preference "<key>athan" and the dialog title "notif_<key>".
	 */
	private void setSalatName() {
		String prefix = Utils.getPrefs().getString(this.getString(R.string.pref_sura_name_id), "df");
		View fajr = this.lay.findViewById(R.id.fajr);
		View shuruq = this.lay.findViewById(R.id.shuruq);
		View dhuhr = this.lay.findViewById(R.id.dhuhr);
		View asr = this.lay.findViewById(R.id.asr);
		View maghrib = this.lay.findViewById(R.id.maghrib);
		View isha = this.lay.findViewById(R.id.isha);

		((TextView) fajr.findViewById(R.id.salatname))
				.setText(this.getString(this.getResources()
						.getIdentifier(prefix + "_fajr", "string", MainActivity.instance.getPackageName())));
		((TextView) shuruq.findViewById(R.id.salatname))
				.setText(this.getString(this.getResources()
						.getIdentifier(prefix + "_shuruq", "string", MainActivity.instance.getPackageName())));
		((TextView) dhuhr.findViewById(R.id.salatname))
				.setText(this.getString(this.getResources()
						.getIdentifier(prefix + "_dhuhr", "string", MainActivity.instance.getPackageName())));
		((TextView) asr.findViewById(R.id.salatname))
				.setText(this.getString(this.getResources()
						.getIdentifier(prefix + "_asr", "string", MainActivity.instance.getPackageName())));
		((TextView) maghrib.findViewById(R.id.salatname))
				.setText(this.getString(this.getResources()
						.getIdentifier(prefix + "_maghrib", "string", MainActivity.instance.getPackageName())));
		((TextView) isha.findViewById(R.id.salatname))
				.setText(this.getString(this.getResources()
						.getIdentifier(prefix + "_isha", "string", MainActivity.instance.getPackageName())));

		// For example, the tag "fajr" leads to the preference "fajrathan", which setSalatVol reads
		// at index 0.
		fajr.setTag("fajr");
		shuruq.setTag("shuruq");
		dhuhr.setTag("dhuhr");
		asr.setTag("asr");
		maghrib.setTag("maghrib");
		isha.setTag("isha");
		// All six rows share one listener; the tag alone tells which prayer was tapped.
		fajr.setOnClickListener(this.athanListener);
		shuruq.setOnClickListener(this.athanListener);
		dhuhr.setOnClickListener(this.athanListener);
		asr.setOnClickListener(this.athanListener);
		maghrib.setOnClickListener(this.athanListener);
		isha.setOnClickListener(this.athanListener);
	}

	/**
	 * Maps each "<prayer>athan" preference to a row icon. Missing or "0" gives resource 0, which
	 * clears the image; "1" gives muted; "2" gives beep; any other value, such as a stored file
	 * path, gives the speaker. Dialog positions 0 to 2 are stored as these same strings.
	 */
	private void setSalatVol() {
		int[] res = new int[6];
		// The order must match the row order used below, because res[i] is applied by index.
		String[] prefnames = new String[] { "fajrathan", "shuruqathan", "dhuhrathan", "asrathan", "maghribathan", "ishaathan" };
		for (int i = 0; i < res.length; i++) {
			String s = Utils.getPrefs().getString(prefnames[i], null);
			if (s == null || s.equals("0"))
				res[i] = 0;
			else {
				if (s.equals("1"))
					res[i] = R.drawable.volume_muted;
				else if (s.equals("2"))
					res[i] = R.drawable.beep;
				else
					res[i] = R.drawable.volume_on;
			}
		}
		((ImageView) this.lay.findViewById(R.id.fajr).findViewById(R.id.salatvol)).setImageResource(res[0]);
		((ImageView) this.lay.findViewById(R.id.shuruq).findViewById(R.id.salatvol)).setImageResource(res[1]);
		((ImageView) this.lay.findViewById(R.id.dhuhr).findViewById(R.id.salatvol)).setImageResource(res[2]);
		((ImageView) this.lay.findViewById(R.id.asr).findViewById(R.id.salatvol)).setImageResource(res[3]);
		((ImageView) this.lay.findViewById(R.id.maghrib).findViewById(R.id.salatvol)).setImageResource(res[4]);
		((ImageView) this.lay.findViewById(R.id.isha).findViewById(R.id.salatvol)).setImageResource(res[5]);
	}

	/**
	 * Preview toggle on the loader view of sound rows (position 3 and up). Each tap first stops
	 * the current preview. A second tap on the same row ends there. A tap on another row shows
	 * loading, records that row as playedView, and builds the player on a new thread.
	 */
	private final View.OnClickListener listen = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			PrayerTimesFragment.this.stopReadingAthan();
			if (PrayerTimesFragment.this.playedView == v) {
				PrayerTimesFragment.this.playedView = null;
			} else {

				((MyLoading) v).setLoading();

				// The tag is the Athan item set in onPopulatingView.
				final Athan chosen = (Athan) v.getTag();
				PrayerTimesFragment.this.playedView = (MyLoading) v;
				Thread t = new Thread() {
					@Override
					public void run() {
						super.run();
						String[] stab = { FOLDER_NAME, chosen.name };
						File f = Utils.getExternalFileUsingPath(MainActivity.instance, stab);
						// A local copy at FOLDER_NAME/name is used first; otherwise the first link
						// of the entry is played.
						if (f.exists())
							PrayerTimesFragment.this.mp = MyMediaPlayer.create(MainActivity.instance, Uri.parse(f.getAbsolutePath()));
						else
							PrayerTimesFragment.this.mp = MyMediaPlayer.create(MainActivity.instance, Uri.parse(chosen.links[0]));
						// Listeners run off the UI thread, so each one posts its view changes
						// through runOnUiThread.
						PrayerTimesFragment.this.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(final MediaPlayer mp) {
								MainActivity.instance.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A stop tap or completion may have cleared playedView
										// before preparation finished; in that case no icon is
										// changed.
										if (PrayerTimesFragment.this.playedView != null)
											PrayerTimesFragment.this.playedView.setRes(R.drawable.stop);
									}
								});
							}
						});
						PrayerTimesFragment.this.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								MainActivity.instance.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// When playback ends, the player is released and the row
										// icon is restored on the UI thread. The row is no longer
										// playing, so a tap on it plays again.
										PrayerTimesFragment.this.stopReadingAthan();
										PrayerTimesFragment.this.playedView = null;
									}
								});

							}
						});
						// A stop tapped while this player was being made found nothing to release.
						if (PrayerTimesFragment.this.playedView != v)
							PrayerTimesFragment.this.mp.release();
					}
				};
				t.start();
			}
		}
	};

	/**
	 * Passes the row's prayer key and the row itself, so a later download success can set that
	 * row's icon.
	 */
	private final View.OnClickListener athanListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			PrayerTimesFragment.this.popupAthan((String) v.getTag(), v);
		}
	};

	private final View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// DateTime is immutable, so the field is replaced. Only the dates and times are
			// redrawn; the countdown and highlight stay on the real next prayer.
			PrayerTimesFragment.this.date = PrayerTimesFragment.this.date.plusDays(1);
			PrayerTimesFragment.this.setDate();
			PrayerTimesFragment.this.setSalatTime();
		}
	};
	private final View.OnClickListener prevListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Same as next, one day back.
			PrayerTimesFragment.this.date = PrayerTimesFragment.this.date.plusDays(-1);
			PrayerTimesFragment.this.setDate();
			PrayerTimesFragment.this.setSalatTime();
		}
	};

	/**
	 * Builds and shows the sound chooser for one prayer. The current choice is marked with a
	 * check, a tap on a built-in mode or a downloaded sound saves it and closes the dialog, and a
	 * tap on a missing sound starts its download.
	 */
	public void popupAthan(final String tag, final View view) {

		View layout = MainActivity.instance.getLayoutInflater().inflate(R.layout.dialog, null);

		final ListView lvAthan = (ListView) layout.findViewById(R.id.listView);
		// The list is read again from the raw resource on each open, so the three inserts below do
		// not pile up across openings.
		athanList = (List<Athan>) Utils.deserialise(Utils.getRawRes(MainActivity.instance, R.raw.a));

		final MaterialDialog dialog = new MaterialDialog(MainActivity.instance).setContentView(layout).setBackgroundResource(R.drawable.dialog_background);
		
		// The first three entries are the built-in notification modes, not downloadable files
		Athan tmp = new Athan();
		tmp.name = getString(R.string.noNotification);
		athanList.add(0, tmp);
		Athan tmp1 = new Athan();
		tmp1.name = getString(R.string.siNotification);
		athanList.add(1, tmp1);
		Athan tmp2 = new Athan();
		tmp2.name = getString(R.string.dfNotification);
		athanList.add(2, tmp2);

		// States are computed after the inserts, so their indexes match the adapter positions,
		// built-ins included.
		final byte[] athanStates = getDownloadedAthan();

		this.athanAdapter = new GenericAdapter(MainActivity.instance);
		this.athanAdapter.setContent(this.athanList);
		// The stored value is "0", "1" or "2" for a built-in, or a path for a downloaded sound,
		// with "0" as the default. A one-character value is parsed as the index. A longer one is
		// matched by file name against entries 3 and up; if nothing matches, s stays 0 and the
		// first built-in row gets the check.
		String athanpath = Utils.getPrefs().getString(tag + "athan", "0");
		int s = 0;
		if (athanpath.length() != 1) {
			String filename = Utils.getExternalFile(MainActivity.instance, athanpath).getName();
			for (int i = 3; i < this.athanList.size(); i++) {
				if (filename.equals(this.athanList.get(i).name)) {
					s = i;
					break;
				}
			}
		} else
			s = Integer.parseInt(athanpath);
		final int selected = s;

		this.athanAdapter.setGenericListener(new GenericAdapter.GenericListener() {
			@Override
			public void onPopulatingView(final GenericAdapter adapter, final Object item, final int pos, final View v, final ViewGroup vg) {
				MyLoading load = (MyLoading) v.findViewById(R.id.loading);
				// The first three rows have no preview button. The others carry their Athan as tag
				// for listen, and their icon is reset to the speaker each time a view is reused.
				if (pos < 3) {
					load.setEmpty();
					load.setOnClickListener(null);
				} else {
					load.setRes(R.drawable.volume_on);
					load.setTag(item);
					load.setOnClickListener(listen);
				}
				((TextView) v.findViewById(R.id.text)).setText(((Athan) item).name);
				ImageView icon = ((ImageView) v.findViewById(R.id.icon));
				// selected is fixed when the dialog opens, so the check does not move while it is
				// shown.
				if (pos == selected) {
					icon.setVisibility(View.VISIBLE);
					icon.setImageResource(R.drawable.check);
				} else
					icon.setVisibility(View.GONE);
			}

			@Override
			public void onPostInflatingView(GenericAdapter adapter, int position, View convertView, ViewGroup parent) {
			}

			@Override
			public int onPreInflatingView(GenericAdapter adapter, int position, ViewGroup parent) {
				return R.layout.single_textview_with_loader_and_icon;
			}
		});
		lvAthan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> av, final View v, final int pos, final long id) {
				// A built-in choice is stored as its position string, "0", "1" or "2", which
				// setSalatVol turns into no icon, muted or beep.
				if (pos < 3) {
					Utils.getPrefs().edit().putString(tag + "athan", "" + pos).commit();
					dialog.dismiss();
				} else {
					final Athan chosen = athanList.get(pos);

					// An already downloaded athan is selected at once by storing its path. One not
					// downloaded starts a download; one being downloaded is left to finish.
					if (athanStates[pos] == DOWNLOADED) {
						String[] stab = { FOLDER_NAME, chosen.name };
						String path = Utils.getExternalFolderUsingPath(MainActivity.instance, stab).getAbsolutePath();
						Utils.getPrefs().edit().putString(tag + "athan", path).commit();

						dialog.dismiss();
					} else if (athanStates[pos] != DOWNLOADING) {
						// Fail resets this entry to NOT_DOWNLOADED and Success sets it to
						// DOWNLOADED. Both arrive later on the UI thread.
						athanStates[pos] = DOWNLOADING;
						// The user is told at once. The download itself reports through the
						// listener below and through system notifications.
						Utils.showMsg(MainActivity.instance.getResources().getString(R.string.downloadStart), Utils.info);
						MyNotificationManager.MyNotif notif = new MyNotificationManager.MyNotif();
						notif.icon = R.drawable.ic_launcher;
						notif.activitycode = MainActivity.EXTRA_CODE_READER;
						notif.content = MainActivity.instance.getString(R.string.downloading) + ": " + chosen.name;
						Utils.downloadFile(notif, chosen.links[0], new Utils.DownloadListener() {

							@Override
							public void Start(InputStream is) {
								// Saved under FOLDER_NAME with the entry's exact name, which is
								// what getDownloadedAthan and listen look for.
								Utils.saveFile(Utils.getExternalFolder(MainActivity.instance, FOLDER_NAME).getAbsolutePath(), chosen.name, is);
							}

							@Override
							public void Fail(final int code, final String message) {
								MainActivity.instance.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MyNotificationManager.getNotification(MainActivity.instance, MyNotificationManager.getNotifID(),
												MainActivity.instance.getString(R.string.downloadKO) + ": " + chosen.name, R.drawable.ic_launcher,
												MainActivity.EXTRA_CODE_READER);
										// Returning the entry to NOT_DOWNLOADED lets a later tap
										// start the download again.
										athanStates[pos] = NOT_DOWNLOADED;
										Utils.showMsg(MainActivity.instance.getResources().getString(R.string.downloadKO) + " " + code, Utils.error);
									}
								});
							}

							@Override
							public void Success() {
								LOG.e("downloadFile", "Success");
								MainActivity.instance.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MyNotificationManager.getNotification(MainActivity.instance, MyNotificationManager.getNotifID(),
												MainActivity.instance.getString(R.string.downloadOK) + ": " + chosen.name, R.drawable.ic_launcher,
												MainActivity.EXTRA_CODE_READER);
										String[] stab = { FOLDER_NAME, chosen.name };
										String path = Utils.getExternalFolderUsingPath(MainActivity.instance, stab).getAbsolutePath();
										// On success the sound becomes the choice for this prayer
										// even though the dialog is already closed, and the row
										// shows the speaker that setSalatVol would draw for a
										// stored path.
										Utils.getPrefs().edit().putString(tag + "athan", path).commit();

										((ImageView) view.findViewById(R.id.salatvol)).setImageResource(R.drawable.volume_on);
										athanStates[pos] = DOWNLOADED;
										Utils.showMsg(R.string.downloadOK, Utils.info);
									}
								});
							}
						});
						// The dialog closes as soon as the download starts. Until Success saves
						// the path, the prayer keeps its previous setting.
						dialog.dismiss();
					}
				}
			}
		});
		lvAthan.setAdapter(this.athanAdapter);
		// The title resource is "notif_" plus the tag, for example "notif_fajr".
		String name = "notif_" + tag;
		String title = this.getString(this.getResources().getIdentifier(name, "string", MainActivity.instance.getPackageName()));

		// Every close, whether by a choice, Cancel or any other dismiss, stops the preview and
		// redraws the row icons from the saved preferences.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				PrayerTimesFragment.this.stopReadingAthan();
				PrayerTimesFragment.this.setSalatVol();
			}
		});
		((TextView) layout.findViewById(R.id.header_title)).setText(title);
		layout.findViewById(R.id.header_icon).setVisibility(View.GONE);
		((TextView) layout.findViewById(R.id.footer_title1)).setText(getString(R.string.cancel));
		layout.findViewById(R.id.footer_title2).setVisibility(View.GONE);
		// The first footer acts as Cancel; the second is hidden.
		layout.findViewById(R.id.footer_title1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	/**
	 * Needs athanList to be built first, so it is meant to run after popupAthan fills the list. If
	 * the folder is missing, cannot be listed or is empty, every entry stays NOT_DOWNLOADED.
	 */
	@SuppressWarnings("unchecked")
	public byte[] getDownloadedAthan() {
		// One state per list entry, including the built-ins. An entry counts as DOWNLOADED only
		// when a file with exactly its name exists in the athan folder.
		final byte[] athanStates = new byte[athanList.size()];
		Arrays.fill(athanStates, NOT_DOWNLOADED);
		File f = Utils.getExternalFolder(MainActivity.instance, FOLDER_NAME);
		if (f.exists()) {
			File[] ftab = f.listFiles();

			if (ftab != null && ftab.length != 0) {
				// File names are collected so that each entry can be checked by exact name with
				// contains.
				List<String> l = new ArrayList<String>();
				for (File ff : ftab)
					l.add(ff.getName());
				for (int i = 0; i < athanList.size(); i++) {
					if (l.contains(athanList.get(i).name))
						athanStates[i] = DOWNLOADED;
				}
			}
		}

		return athanStates;
	}
}
