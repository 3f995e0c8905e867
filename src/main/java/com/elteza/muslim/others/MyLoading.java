/*
 * Draws a loading indicator: while res is 0, a blurred dot steps around an ellipse inside the
 * view, and each draw posts the next one 50 ms later. setRes and setEmpty switch to a background
 * or to none. Either one stops the loop, since no further redraw is then posted. onMeasure sizes
 * the dot and path.
 */
package com.elteza.muslim.others;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.elteza.muslim.R;

import java.lang.reflect.Method;

public class MyLoading extends View {

	private static final int FRAME = 20;
	private static final int DELAY = 50;
	/**
	 * Twenty steps of π/10 make one lap, so at 50 ms a frame the dot circles once a second.
	 */
	private static final double ANGLE = Math.PI / 10;

	private Path mPath;
	private Paint mPaint;
	/**
	 * Frame 5 is angle π/2, so the dot starts at the bottom, since screen y grows downward.
	 */
	private int mFrame = 5;

	private float BLUR_RADIUS;
	private float RADIUS;

	private  float xc , yc;
	private float rcw , rch;

	private int COLOR = Color.LTGRAY;
	
	private int res = 0;
	
	public MyLoading(Context context) {
		this(context, null);
	}

	public MyLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		if ( isInEditMode() ){
			setBackgroundColor(Color.BLUE);
		} else {
			try {
				// A software layer lets the BlurMaskFilter draw. Looking the method up by
				// reflection means a missing method is only logged.
				Method setLayerTypeMethod = getClass().getMethod("setLayerType", int.class, Paint.class);
				if ( setLayerTypeMethod != null )
					setLayerTypeMethod.invoke(this, 	View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
				LOG.e("MyLoading", "const "+e);
			}
			init(context, attrs);
		}
	}

	private void init(Context context, AttributeSet attrs) {

		COLOR = context.getResources().getColor(R.color.puce);
		
		this.setWillNotDraw(false);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(COLOR);
		mPaint.setStyle(Paint.Style.FILL);
		mPath = new Path();

	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!isInEditMode()) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			initValue(width, height);
		}
	}

	private void initValue(int width, int height) {
		try{
			// Uses integer division. A 205×120 view gives RADIUS 12, blur 3 and semi-axes
			// 102−15=87 and 60−15=45, which keeps the dot and its blur inside the bounds.
			RADIUS = Math.min(width, height) / 10;
			BLUR_RADIUS = RADIUS / 4;
			mPaint.setMaskFilter(new BlurMaskFilter(BLUR_RADIUS, BlurMaskFilter.Blur.NORMAL));

			xc = width /2;
			yc = height /2;

			rcw = width /2  - RADIUS - BLUR_RADIUS;
			rch = height /2  - RADIUS - BLUR_RADIUS;
		}catch(Exception e){}
	}

	public void setColor(int c){
		COLOR = c;
		mPaint.setColor(c);
	}
	
	public void setRes(int r){
		res = r;
		invalidate();
	}

	public void setLoading(){
		res = 0;
		invalidate();
	}

	public void setEmpty(){
		res = -1;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isInEditMode()) {
			// -1 clears the background; any other non-zero value becomes the background with no
			// dot.
			if ( res == -1 ){
				setBackgroundResource(0);
			} else {
				setBackgroundResource(res);
				if ( res == 0 ){
					int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG
							| Canvas.CLIP_SAVE_FLAG
							| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
					| Canvas.CLIP_TO_LAYER_SAVE_FLAG );
					float x = (float) (xc + rcw * Math.cos(mFrame * ANGLE));
					float y = (float) (yc + rch * Math.sin(mFrame * ANGLE));
					mPath.reset();
					mPath.moveTo(x, y);
					mPath.addCircle(x, y, RADIUS,  Path.Direction.CCW);
					canvas.drawPath(mPath, mPaint);
					canvas.restoreToCount(sc);
					mFrame++;
					if (mFrame == FRAME) {
						mFrame = 0;
					}
					postInvalidateDelayed(DELAY);
				}
			}
		}
	}

}
