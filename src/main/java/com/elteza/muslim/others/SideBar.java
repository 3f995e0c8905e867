/*
 * A vertical touch strip beside a list for fast scrolling. The bar's height is split into equal
 * slots, one per list row. A vertical drag shows the label for the slot under the finger, and
 * release jumps the list to the position the listener maps it to. init must run before touches
 * arrive, since it wires the list, label, listener and fade animations. show and hide set moved
 * and fade the label and bar background.
 */
package com.elteza.muslim.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.R;

public class SideBar extends View {

	private TextView text;
	private ListView list;
	/**
	 * True while a vertical drag is in progress; show sets it and hide clears it.
	 */
	private boolean moved = false;
	private float step;
	private float fy;
	private float fx;
	private int count;
	private SideBarListener listener;
	
	/**
	 * Static, so each init replaces these animations for every SideBar.
	 */
	private static Animation fadeInText;
	private static Animation fadeOutText;
	private static Animation fadeInBar;
	private static Animation fadeOutBar;
	
	private int padding;
	private View instance ;
	
	public static interface SideBarListener{
		public String getLabel(int pos);
		public int getSelection(int pos);
	}
	
    public SideBar(Context context) {
        super(context);
        instance = this;
    }
    
    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
    }
    
    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instance = this;
    }

	/**
	 * pad widens the touch zone on both sides of the bar, in pixels.
	 */
	public void init(ListView _list, TextView _text , int pad,SideBarListener l) {
		list = _list;
		text = _text;
		listener = l;
		padding = pad;
		fadeOutText = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
		fadeOutText.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				text.setVisibility(GONE);
			}
			@Override public void onAnimationStart(Animation arg0) {}
			@Override public void onAnimationRepeat(Animation arg0) {}
		});
		fadeInText = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		fadeInText.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation arg0) {}
			@Override
			public void onAnimationStart(Animation arg0) {
				text.setVisibility(VISIBLE);
			}
			@Override public void onAnimationRepeat(Animation arg0) {}
		});
		fadeOutBar = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
		fadeOutBar.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				instance.setBackgroundResource(0);
			}
			@Override public void onAnimationStart(Animation arg0) {}
			@Override public void onAnimationRepeat(Animation arg0) {}
		});
		fadeInBar = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		fadeInBar.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation arg0) {	}
			@Override
			public void onAnimationStart(Animation arg0) {
				instance.setBackgroundResource(R.drawable.popup_background);
			}
			@Override public void onAnimationRepeat(Animation arg0) {}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		super.onTouchEvent(event);

		int loc[] = new int[2];
		instance.getLocationOnScreen(loc);
		// Once a drag is recognised (moved), every event is handled wherever it falls. The raw x
		// is on the screen, like loc, whether the event came to the bar or through its list.
		if ( moved 
				|| ((event.getRawX() > (loc[0]-padding)) 
						&& (event.getRawX() < (loc[0] + padding+instance.getWidth()) ))
				) {
			if ( event.getAction() == MotionEvent.ACTION_DOWN ){
				// The start point and slot height are fixed at touch down: a 600-pixel bar over
				// 120 rows gives step 5, so y 302 is slot 60.
				fy = event.getY();
				fx = event.getX();
				count = list.getCount();
				step = (float)getHeight() / ( count );
			} else if (event.getAction() == MotionEvent.ACTION_MOVE ) {
				int i = (int) (event.getY()/step);
				if(i <= 0) i = 0;
				else if(i >= count) i = count - 1;
				if (!moved){
					// The gesture becomes a drag only once it has moved more vertically than
					// horizontally. Before that the label text is updated but not faded in.
					if (Math.abs(event.getX()-fx)<Math.abs(event.getY()-fy)){
						show();
					}
				}
				try{
					text.setText(listener.getLabel(i));
				}catch(Exception e){}
			} else if (event.getAction() == MotionEvent.ACTION_UP ) {
				// A touch that never turned vertical releases without moving the list.
				if (moved){
					int j = (int) (event.getY()/step);
					if(j<0) j=0;
					else if(j >= count) j = count - 1;
					try{
						list.setSelection(listener.getSelection(j));
					}catch(Exception e){}
					hide();
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				if ( moved){
					hide();
				}
			}
			// Returns true for every event inside the zone and false for events outside it.
			consumed = true;
		} 

		return consumed;
	}

	private void hide(){
		text.startAnimation(fadeOutText);
		startAnimation(fadeOutBar);
		moved = false;
	}
	
	private void show(){
		text.startAnimation(fadeInText);
		startAnimation(fadeInBar);
		moved = true;
	}
}
