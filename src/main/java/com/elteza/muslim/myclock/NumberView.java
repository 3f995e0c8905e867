/*
 * A centred TextView with 40 sp text whose setNumber shows an int in plain decimal with no
 * padding, so 7 shows as "7", not "07".
 */
package com.elteza.muslim.myclock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One digit of MyClock.
 */
public class NumberView extends TextView {

	public NumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextSize(40);
	}

	public void setNumber(int n) {
		setText(String.valueOf(n));
	}

	public void setColor(int color) {
		setTextColor(color);
	}
}
