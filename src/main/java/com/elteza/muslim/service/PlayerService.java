/*
 * Runs a bound Android service that plays a playlist of surahs for one reciter, reading a local
 * file when the surah is marked downloaded and the reciter's link otherwise. It drives the play,
 * next and previous buttons, a seek bar and two time labels that an activity hands over through
 * registerViews. Each press goes through playPressed, which prepares the current entry
 * asynchronously; onPrepared then calls Play, which posts the foreground notification and starts a
 * once-per-second seek bar refresh. The byte field state, shared by every callback, decides what
 * each press, seek, completion and phone-call event does, and pausedForCall holds playback across
 * a call.
 */
package com.elteza.muslim.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.model.Reciter;
import com.elteza.muslim.others.GenericAdapter;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.SurasManager;
import com.elteza.muslim.others.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class PlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {

	/**
	 * Set in onCreate and returned by getInstance, so it is null until the service has been
	 * created.
	 */
	private static PlayerService	instance;
	// media "variables"
	private static final byte		IDLE		= 0;
	/**
	 * Values of state: SYNC means prepareAsync has been called and onPrepared has not yet run,
	 * RESETED follows mediaPlayer.reset(), and STOPPED is set only by Stop.
	 */
	private static final byte		PLAYING		= 1;
	private static final byte		PAUSED		= 2;
	private static final byte		SYNC		= 3;
	private static final byte		STOPPED		= 4;
	private static final byte		RESETED		= 5;

	public Reciter					selectedReciter;

	/**
	 * Values stored in suraStates; they reuse the numbers of the player states, so a suraStates
	 * entry must never be compared with state.
	 */
	public static final byte		DOWNLOADING	= 1;
	public static final byte		DOWNLOADED	= 2;
	public static final byte		NOT_DOWNLOADED	= 3;

	/**
	 * Local audio lives under FOLDER_NAME, then the reciter id, then the surah number as file
	 * name; prepareCurrentSura and getDownloadedSura both build paths this way.
	 */
	public static final String		FOLDER_NAME				= "sur";
	public static final String		FAV_RECITER				= "fav_reciter";

	// seek bar
	private SeekBar					seekBar;
	private MediaPlayer				mediaPlayer;
	private int						currentposition;
	/**
	 * Set from getDuration in onPrepared and zero before the first preparation, so an early
	 * registerViews gives the bar a maximum of 0 and shows 00:00.
	 */
	private int						mediaFileLengthInMilliseconds;

	private ImageView				play;
	private ImageView				next;
	private ImageView				prev;
	private TextView				remain;
	private TextView				total;


	// gui
	public GenericAdapter			playlistAdapter;
	/**
	 * Index into playlistAdapter, not a surah number; the item at this index holds the surah
	 * number, and prepareCurrentSura pulls an out-of-range index back to the nearest end.
	 */
	public int						currentlyPlayed;		// for surates
	private byte					state;					// state of player
	/**
	 * Indexed by surah number, 0 to 113, and filled by getDownloadedSura with DOWNLOADED or
	 * NOT_DOWNLOADED.
	 */
	public byte[]					suraStates;				// states for all
															// surates

	private final Handler			handler		= new Handler();
	/**
	 * Each run reposts itself through primarySeekBarProgressUpdater while the player is playing;
	 * every restart first removes pending callbacks, so only one chain is queued.
	 */
	private final Runnable			seekBarUpdater	= new Runnable() {
														@Override
														public void run() {
															primarySeekBarProgressUpdater();
														}
													};


	public static PlayerService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.e("PlayerService", "Created");
		instance = this;
		state = IDLE;
		pausedForCall = false;
		try {
			// incoming call ...
			final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Call-state changes pause and resume playback through callStateListener. Any failure here
			// is swallowed, so the service still starts without call handling.
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (final Exception e) {

		}
	};

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		LOG.e("PlayerService", "Started");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.e("PlayerService", "Destroyed");
		// The refresh loop is removed before the player is released, so a queued run cannot read
		// the position of a released player.
		handler.removeCallbacks(seekBarUpdater);
		if (mediaPlayer != null)
			mediaPlayer.release();
		try {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (final Exception e) {

		}
	};

	/**
	 * Hands clients the running service typed as Service, so callers cast it to PlayerService.
	 */
	public class ServiceBinder extends Binder {
		public Service getService() {
			return PlayerService.this;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder();
	}

	/**
	 * Keeps the service in the foreground only while a surah is preparing or playing; otherwise it
	 * leaves the foreground and removes its notification.
	 */
	public void activityLeft() {
		if (state != SYNC && state != PLAYING)
			PlayerService.this.stopForeground(true);
	}

	/**
	 * Must run before playback starts, because Play, Pause, Reset, onPrepared and the refresh loop
	 * all write to these views. Calling it again with new views restores the bar maximum, the
	 * total time and the pause icon.
	 */
	public void registerViews(final ImageView play, final ImageView next, final ImageView prev, final TextView remain, final TextView total, final SeekBar seekBar) {
		LOG.e("PlayerService", "registerViews");
		this.play = play;
		this.next = next;
		this.prev = prev;
		this.remain = remain;
		this.total = total;
		this.seekBar = seekBar;

		// state
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		seekBar.setMax(mediaFileLengthInMilliseconds);
		printTime(mediaFileLengthInMilliseconds, total);

		if (state == PLAYING)
			this.play.setImageResource(R.drawable.pause);

		this.play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				playPressed();
			}
		});

		this.prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				prevPressed();

			}
		});

		this.next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				nextPressed();

			}
		});
	}

	/** Creates the player on first use, otherwise toggles play/pause or restarts the current surah */
	public void playPressed() {
		LOG.e("PlayerService", "playPressed");
		// First press builds the player with this service as all four listeners; preparation then
		// ends in onPrepared or onError.
		if (mediaPlayer == null) {// for first view
			state = IDLE;
			mediaPlayer = new MediaPlayer();
			// registerListeners
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// A partial wake lock keeps the CPU running during playback while the screen is off.
			mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mediaPlayer.setOnBufferingUpdateListener(PlayerService.this);
			mediaPlayer.setOnCompletionListener(PlayerService.this);
			mediaPlayer.setOnErrorListener(PlayerService.this);
			mediaPlayer.setOnPreparedListener(PlayerService.this);
			prepareCurrentSura();
		} else if (state == IDLE || state == RESETED || state == STOPPED) {
			prepareCurrentSura();
			play.setImageResource(R.drawable.play);
		} else if (state == PAUSED)
			Play();
		else if (state == PLAYING)
			Pause();
	}

	/**
	 * Shows an error and prepares nothing when no reciter is chosen, the playlist is empty or the
	 * index is out of range. Example: with 3 entries and currentlyPlayed 3 after next at the end,
	 * the index becomes 2 and state stays RESETED, so the following press prepares entry 2.
	 */
	private void prepareCurrentSura() {
		LOG.e("PlayerService", "prepareCurrentSura");
		try {
			if (selectedReciter == null)// check if selectedReciter in null
				Utils.showMsg(R.string.selectReciterBefore, Utils.error);
			else if (playlistAdapter.getCount() <= 0)// check no contents to play
				Utils.showMsg(R.string.selectSurates, Utils.error);
			else if (currentlyPlayed < 0) {
				currentlyPlayed = 0;
				Utils.showMsg(R.string.cantperform, Utils.error);
			} else if (currentlyPlayed >= playlistAdapter.getCount()) {
				currentlyPlayed = playlistAdapter.getCount() - 1;
				Utils.showMsg(R.string.cantperform, Utils.error);
			} else {
				final int sura = (Integer) playlistAdapter.getItem(currentlyPlayed);
				// suraStates must already be filled by getDownloadedSura.
				if (suraStates[sura] == DOWNLOADED) {
					final File file = Utils.getExternalFileUsingPath(PlayerService.this, new String[] { FOLDER_NAME, "" + selectedReciter.id, "" + sura });
					if (!file.exists())
						Utils.showMsg(R.string.fileNotFound, Utils.error);
					LOG.e("PlayerFragment", "playSrc From Local");
					mediaPlayer.setDataSource(file.getAbsolutePath());
				} else {
					LOG.e("PlayerFragment", "playSrc From Internet");
					mediaPlayer.setDataSource(selectedReciter.links.get(sura).link);
				}
				// prepareAsync returns at once; state becomes SYNC only if setting the source
				// succeeded, and an exception only logs and leaves state unchanged.
				mediaPlayer.prepareAsync();
				state = SYNC;
			}
		} catch (final Exception e) {
			LOG.e("PlayerFragment", "playSrc " + e);
		}
	}

	/**
	 * Does nothing during a call or with an empty playlist. Otherwise it starts playback, restarts
	 * the refresh loop, shows the surah and reciter names in notification 3 and refreshes the
	 * playlist view.
	 */
	private void Play() {
		LOG.e("PlayerService", "Play");
		if (pausedForCall || playlistAdapter == null || playlistAdapter.getCount() <= 0) {
			return;
		}
		state = PLAYING;
		mediaPlayer.start();
		play.setImageResource(R.drawable.pause);

		// update primary seek
		handler.removeCallbacks(seekBarUpdater);
		primarySeekBarProgressUpdater();

		final int sura = (Integer) playlistAdapter.getItem(currentlyPlayed);

		final Notification notification = MyNotificationManager.getPermanentNotification(PlayerService.this, 3, SurasManager.getNormalSurasNames()[sura] + "-" + selectedReciter.name,
				R.drawable.ic_launcher, MainActivity.EXTRA_CODE_PLAYER);
		PlayerService.this.startForeground(3, notification);

		playlistAdapter.notifyDataSetChanged();

	}

	/**
	 * The closing refresh does not repost, because the stopped player is no longer playing.
	 */
	private void Stop() {
		LOG.e("PlayerService", "Stop");
		state = STOPPED;
		mediaPlayer.stop();
		seekBar.setProgress(0);
		play.setImageResource(R.drawable.play);

		primarySeekBarProgressUpdater();// update primary seek
	}

	/**
	 * The refresh loop ends by itself at its next run, since isPlaying is then false.
	 */
	private void Pause() {
		LOG.e("PlayerService", "Pause");
		state = PAUSED;
		LOG.e("state", state + "");
		mediaPlayer.pause();
		play.setImageResource(R.drawable.play);
	};

	/**
	 * Returns the player to its idle state, dropping the data source; before the first press there
	 * is no player and nothing changes.
	 */
	public void Reset() {
		LOG.e("PlayerService", "Reset");
		if (mediaPlayer != null) {
			state = RESETED;
			mediaPlayer.reset();
			play.setImageResource(R.drawable.play);
			seekBar.setProgress(0);
			seekBar.setSecondaryProgress(0);
		}
	}

	private void prevPressed() {
		// Reset runs before the index changes, so playPressed takes the RESETED path and prepares the
		// new surah.
		Reset();
		currentlyPlayed--;
		playPressed();
	}

	private void nextPressed() {
		Reset();
		currentlyPlayed++;
		playPressed();
	}

	@Override
	public void onCompletion(final MediaPlayer player) {
		LOG.e("PlayerFragment", "onCompletion " + mediaPlayer.getCurrentPosition() + "--" + mediaFileLengthInMilliseconds);
		// Advances only when the finished surah was playing. Example: with 3 entries, entry 1
		// ending prepares entry 2, and entry 2 ending drops the foreground because 2 is not below
		// 2.
		if (state == PLAYING) {
			Reset();

			if (currentlyPlayed < playlistAdapter.getCount() - 1 && currentlyPlayed >= 0)
				nextPressed();
			else
				PlayerService.this.stopForeground(true);
		}
	}

	/**
	 * Example: a 200000 ms surah at 50 percent buffered gives 2000 * 50 = 100000 as secondary
	 * progress.
	 */
	@Override
	public void onBufferingUpdate(final MediaPlayer player, final int percent) {
		// The bar's maximum is the duration in milliseconds.
		seekBar.setSecondaryProgress(mediaFileLengthInMilliseconds / 100 * percent);

	}

	@Override
	public boolean onError(final MediaPlayer player, final int what, final int extra) {
		LOG.e("PlayerFragment", "onError " + player + " " + what + " " + extra + " ");
		// A preparation that fails is reset, so that play prepares the surah again.
		if (state == SYNC)
			Reset();
		// Returning false makes the platform call onCompletion as well; after a reset from SYNC,
		// state is RESETED, so that call does nothing.
		return false;
	}

	@Override
	public void onPrepared(final MediaPlayer player) {
		mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
		seekBar.setMax(mediaFileLengthInMilliseconds);
		LOG.e("PlayerFragment", "mediaPlayer getDuration " + mediaFileLengthInMilliseconds);
		printTime(mediaFileLengthInMilliseconds, total);
		// Prepared during a call: held as paused until the call ends.
		if (pausedForCall)
			state = PAUSED;
		// With pausedForCall set, Play returns at once and the prepared surah waits as PAUSED
		// until the call ends.
		Play();
	}

	private final SeekBar.OnSeekBarChangeListener	seekBarListener	= new SeekBar.OnSeekBarChangeListener() {
																		@Override
																		public void onStopTrackingTouch(final SeekBar seekBar) {
																			if (mediaPlayer == null || state != PLAYING)
																				return;
																			mediaPlayer.start();

																			// update primary seek
																			handler.removeCallbacks(seekBarUpdater);
																			primarySeekBarProgressUpdater();
																		}

																		@Override
																		public void onStartTrackingTouch(final SeekBar seekBar) {
																			if (mediaPlayer == null || state != PLAYING)
																				return;
																			// While playing, playback pauses as the thumb is
																			// dragged, and release resumes it and restarts the
																			// refresh loop. Only user-driven changes seek, and
																			// only in a prepared surah.
																			mediaPlayer.pause();
																		}

																		@Override
																		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
																			// Seeking also works while paused, so the next
																			// resume starts from the dragged position.
																			if (mediaPlayer == null || (state != PLAYING && state != PAUSED))
																				return;
																			if (fromUser)
																				mediaPlayer.seekTo(progress);
																		}
																	};

	/**
	 * Formats milliseconds as mm:ss, for example 125000 gives 2 minutes and 125 - 120 = 5 seconds,
	 * so "02:05"; a time past the duration shows 00:00.
	 */
	private void printTime(final int time, final TextView tv) {
		if (time > mediaFileLengthInMilliseconds)
			tv.setText("00:00");
		else {
			final long min = TimeUnit.MILLISECONDS.toMinutes(time);
			final long sec = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(min);
			tv.setText(String.format("%02d:%02d", min, sec));
		}
	}

	/**
	 * Needs a created player and registered views, since it reads the position and writes the bar
	 * and the remaining-time label.
	 */
	private void primarySeekBarProgressUpdater() {
		LOG.e("PlayerFragment", "primarySeekBarProgressUpdater ");
		// get current position
		currentposition = mediaPlayer.getCurrentPosition();
		seekBar.setProgress(currentposition);
		printTime(currentposition, remain);
		if (mediaPlayer.isPlaying()) {
			// set to run again
			handler.postDelayed(seekBarUpdater, 1000);
		}
	}

	/**
	 * Rebuilds suraStates from the files in the reciter's folder and returns that same array.
	 */
	public byte[] getDownloadedSura() {
		// 114 slots, one per surah, all start as NOT_DOWNLOADED. With no reciter, folder or files,
		// they all stay that way.
		suraStates = new byte[114];// store internal and external info
		Arrays.fill(suraStates, NOT_DOWNLOADED);
		if (selectedReciter == null)
			return suraStates;
		final File folder = Utils.getExternalFileUsingPath(PlayerService.this, new String[] { FOLDER_NAME, "" + selectedReciter.id });
		if (!folder.exists())
			return suraStates;
		final File[] files = folder.listFiles();
		if (files == null || files.length == 0)
			return suraStates;
		// Each file name is read as a surah number and used directly as an index.
		for (final File file : files)
			suraStates[Integer.parseInt(file.getName())] = DOWNLOADED;
		return suraStates;
	}

	/**
	 * Set when a call rings or goes off-hook during playback, or rings during preparation; cleared
	 * when the call state returns to idle.
	 */
	private boolean						pausedForCall;
	private final PhoneStateListener	callStateListener	= new PhoneStateListener() {
															@Override
															public void onCallStateChanged(final int state, final String incomingNumber) {
																// Call events before the first play press are
																// ignored.
																if (mediaPlayer == null)
																	return;
																switch (state) {
																	case TelephonyManager.CALL_STATE_IDLE:
																		LOG.e("call state", "idle");
																		LOG.e("state", PlayerService.this.state + "");
																		if (pausedForCall) {
																			pausedForCall = false;
																			// A surah still preparing plays once prepared.
																			if (PlayerService.this.state != SYNC)
																				Play();
																		}
																		break;
																	case TelephonyManager.CALL_STATE_OFFHOOK:
																		LOG.e("call state", "ofhook");
																		LOG.e("state", PlayerService.this.state + "");
																		// An off-hook after ringing finds pausedForCall
																		// already set and skips a second pause; an outgoing
																		// call comes straight here and pauses playback.
																		if (!pausedForCall && PlayerService.this.state == PLAYING) {
																			Pause();
																			pausedForCall = true;
																		}
																		break;
																	case TelephonyManager.CALL_STATE_RINGING:
																		LOG.e("call state", "ring");
																		LOG.e("state", PlayerService.this.state + "");
																		// Ringing during preparation only sets the flag, and
																		// onPrepared then holds the surah as PAUSED.
																		if (PlayerService.this.state == PLAYING) {
																			Pause();
																			pausedForCall = true;
																		} else if (PlayerService.this.state == SYNC)
																			pausedForCall = true;
																		break;
																}
															}
														};

}
