/*
 * Compound view that inflates a clock layout of digit views and keeps them showing the current
 * time. start picks one of five display modes and sets which AM/PM and seconds views are visible.
 * It then schedules a Runnable on a Handler that refreshes the digits and reposts itself at the
 * next minute or second boundary. The mode field is shared between start and that Runnable, which
 * reads it on every tick. Detaching from the window cancels the Runnable, and saved instance state
 * carries the mode so that a restore restarts the clock.
 */
package com.elteza.muslim.myclock;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;

import java.util.Calendar;

public class MyClock extends LinearLayout {

	/**
	 * Each NumberView shows one digit: the tens or the units of the hour, minute or second field.
	 */
	private NumberView h1, h2, m1, m2, s1, s2;
	private TextView ampm, sep, sep2;
	private Calendar mCalendar;

	public static final byte MODE_HOUR_MINUTE_24H = 1;
	public static final byte MODE_HOUR_MINUTE_AM_PM = 2;
	public static final byte MODE_MINUTE_SECOND = 3;
	public static final byte MODE_HOUR_MINUTE_24H_WITH_SEC = 4;
	public static final byte MODE_HOUR_MINUTE_AM_PM_WITH_SEC = 5;

	/**
	 * 0 means no mode has been started; onRestoreInstanceState relies on this to skip start.
	 */
	private byte mode = 0;

	private Handler myHandler;
	private Runnable myRunnable;

	public MyClock(Context context) {

		this(context, null);
	}

	public MyClock(final Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	private void init(final Context context, AttributeSet attrs) {

		// In the layout editor only a blue block is drawn and no child views are looked up, so the
		// digit fields stay null there.
		if (isInEditMode()) {
			setBackgroundColor(Color.BLUE);
		} else {

			((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.clock, this, true);

			if (mCalendar == null) {
				mCalendar = Calendar.getInstance();
			}

			h1 = (NumberView) findViewById(R.id.h1);
			h2 = (NumberView) findViewById(R.id.h2);
			m1 = (NumberView) findViewById(R.id.m1);
			m2 = (NumberView) findViewById(R.id.m2);
			ampm = (TextView) findViewById(R.id.ampm);
			sep = (TextView) findViewById(R.id.sep);
			sep2 = (TextView) findViewById(R.id.sep2);
			s1 = (NumberView) findViewById(R.id.s1);
			s2 = (NumberView) findViewById(R.id.s2);
		}
	}

	/**
	 * Applies one color to every digit, both separators and the AM/PM label; the views must have
	 * been looked up by init.
	 */
	public void setColor(int color) {
		h1.setColor(color);
		h2.setColor(color);
		m1.setColor(color);
		m2.setColor(color);
		ampm.setTextColor(color);
		sep.setTextColor(color);
		sep2.setTextColor(color);
		s1.setColor(color);
		s2.setColor(color);
	}

	public byte getMode() {
		return mode;
	}

	public void start(byte newMode) {

		// The mode is stored before the switch, and the Runnable below reads this field on every
		// tick rather than keeping its own copy.
		mode = newMode;
		LOG.e("start", "" + mode);
		long delay;

		// Minute-resolution modes tick every 60000 ms, and modes that show seconds tick every 1000
		// ms; an unknown mode returns before the timer is touched.
		switch (mode) {
		case MODE_HOUR_MINUTE_24H:
			delay = 1000 * 60;
			ampm.setVisibility(View.GONE);
			sep2.setVisibility(View.GONE);
			s1.setVisibility(View.GONE);
			s2.setVisibility(View.GONE);
			break;
		case MODE_HOUR_MINUTE_AM_PM:
			delay = 1000 * 60;
			ampm.setVisibility(View.VISIBLE);
			sep2.setVisibility(View.GONE);
			s1.setVisibility(View.GONE);
			s2.setVisibility(View.GONE);
			break;
		// Minutes and seconds reuse the hour and minute digit views, so the separate seconds views
		// stay hidden.
		case MODE_MINUTE_SECOND:
			delay = 1000;
			ampm.setVisibility(View.GONE);
			sep2.setVisibility(View.GONE);
			s1.setVisibility(View.GONE);
			s2.setVisibility(View.GONE);
			break;
		case MODE_HOUR_MINUTE_24H_WITH_SEC:
			delay = 1000;
			ampm.setVisibility(View.GONE);
			sep2.setVisibility(View.VISIBLE);
			s1.setVisibility(View.VISIBLE);
			s2.setVisibility(View.VISIBLE);
			break;
		case MODE_HOUR_MINUTE_AM_PM_WITH_SEC:
			delay = 1000;
			ampm.setVisibility(View.VISIBLE);
			sep2.setVisibility(View.VISIBLE);
			s1.setVisibility(View.VISIBLE);
			s2.setVisibility(View.VISIBLE);
			break;
		default:
			return;
		}
		final long period = delay;

		// Cancels the previous tick so that calling start again does not leave two Runnables
		// updating the digits.
		if (myHandler != null) {
			myHandler.removeCallbacks(myRunnable);
		}
		// A Handler built this way binds to the calling thread's Looper, so the ticks run on the
		// thread that called start, which must have a Looper.
		myHandler = new Handler();
		myRunnable = new Runnable() {

			@Override
			public void run() {

				long now = System.currentTimeMillis();
				mCalendar.setTimeInMillis(now);

				switch (mode) {
				case MODE_HOUR_MINUTE_24H:

					m1.setNumber(mCalendar.get(Calendar.MINUTE) / 10);
					m2.setNumber(mCalendar.get(Calendar.MINUTE) % 10);
					h1.setNumber(mCalendar.get(Calendar.HOUR_OF_DAY) / 10);
					h2.setNumber(mCalendar.get(Calendar.HOUR_OF_DAY) % 10);

					break;
				case MODE_HOUR_MINUTE_AM_PM:

					m1.setNumber(mCalendar.get(Calendar.MINUTE) / 10);
					m2.setNumber(mCalendar.get(Calendar.MINUTE) % 10);
					// HOUR runs 0 to 11; noon and midnight show as 12.
					h1.setNumber(((mCalendar.get(Calendar.HOUR) + 11) % 12 + 1) / 10);
					h2.setNumber(((mCalendar.get(Calendar.HOUR) + 11) % 12 + 1) % 10);
					ampm.setText(mCalendar.get(Calendar.AM_PM) == Calendar.AM ? "AM"
							: "PM");
					break;
				case MODE_MINUTE_SECOND:
					m1.setNumber(mCalendar.get(Calendar.SECOND) / 10);
					m2.setNumber(mCalendar.get(Calendar.SECOND) % 10);
					h1.setNumber(mCalendar.get(Calendar.MINUTE) / 10);
					h2.setNumber(mCalendar.get(Calendar.MINUTE) % 10);
					break;
				case MODE_HOUR_MINUTE_24H_WITH_SEC:

					m1.setNumber(mCalendar.get(Calendar.MINUTE) / 10);
					m2.setNumber(mCalendar.get(Calendar.MINUTE) % 10);
					h1.setNumber(mCalendar.get(Calendar.HOUR_OF_DAY) / 10);
					h2.setNumber(mCalendar.get(Calendar.HOUR_OF_DAY) % 10);
					s1.setNumber(mCalendar.get(Calendar.SECOND) / 10);
					s2.setNumber(mCalendar.get(Calendar.SECOND) % 10);
					break;
				case MODE_HOUR_MINUTE_AM_PM_WITH_SEC:
					m1.setNumber(mCalendar.get(Calendar.MINUTE) / 10);
					m2.setNumber(mCalendar.get(Calendar.MINUTE) % 10);
					// Example: HOUR 0 gives (0 + 11) % 12 + 1 = 12, so h1 shows 1 and h2 shows 2;
					// HOUR 7 gives 18 % 12 + 1 = 7.
					h1.setNumber(((mCalendar.get(Calendar.HOUR) + 11) % 12 + 1) / 10);
					h2.setNumber(((mCalendar.get(Calendar.HOUR) + 11) % 12 + 1) % 10);
					s1.setNumber(mCalendar.get(Calendar.SECOND) / 10);
					s2.setNumber(mCalendar.get(Calendar.SECOND) % 10);
					ampm.setText(mCalendar.get(Calendar.AM_PM) == Calendar.AM ? "AM"
							: "PM");
					break;

				default:
					break;
				}

				// Waits only until the next boundary: with period 60000 and now % 60000 = 45000,
				// the next tick comes 15000 ms later, which keeps digit changes in step with the
				// wall clock.
				myHandler.postDelayed(this, period - (now % period));
			}
		};

		// The first tick comes after 50 ms rather than a full period, so the digits fill in almost
		// at once.
		myHandler.postDelayed(myRunnable, 50);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LOG.e("onAttachedToWindow", "2");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LOG.e("onDetachedFromWindow", "2");

		// Stops the ticks while the view is off screen; onAttachedToWindow does not repost them,
		// and only a new start call does.
		if (myHandler != null) {
			myHandler.removeCallbacks(myRunnable);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		LOG.e("onSaveInstanceState", "2");
		Bundle bundle = new Bundle();
		// The parent's state is nested under its own key so that onRestoreInstanceState can hand
		// it back unchanged.
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putByte("mode", mode);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		LOG.e("onRestoreInstanceState", "2");
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			mode = bundle.getByte("mode");
			// Mode 0 means the clock was never started before the save, so no timer is scheduled.
			if (mode != 0) {
				start(mode);
			}
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
		}
	}
}
