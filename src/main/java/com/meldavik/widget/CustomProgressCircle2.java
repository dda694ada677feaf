/*
 * Animated variant that draws a second layer over the parent's ring and progress arc. While
 * running, each frame draws a sweep-gradient ring and two translucent arcs whose start moves 4
 * degrees per frame, then calls invalidate so the next frame follows. stopProgress sets a flag
 * that skips this layer on the next draw and ends the loop; startProgress clears the flag and
 * restarts it.
 */
package com.meldavik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

/**
 *  ProgressCircle
 */

public class CustomProgressCircle2 extends CustomProgressCircle{

	/**
	 * This field shadows the parent's. The parent constructor calls the overridden setWeight,
	 * which writes here, and because the field has no initializer that value survives the
	 * subclass's field setup.
	 */
	private int mWeight;

	public CustomProgressCircle2(Context context) {
		this(context,null);
	}

	public CustomProgressCircle2(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public CustomProgressCircle2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	/**
	 * Offset of the highlight arcs, counted down from 360.
	 */
	private int degrees = 360;
	/**
	 * Built during field initialization, before layout, so getWidth() and getHeight() are 0 here;
	 * onDraw moves its centre to the view's centre.
	 */
	private SweepGradient sweepGradient = new SweepGradient(getWidth()/2,getHeight()/2,new int[]{ Color.argb(204, 131, 223, 220),Color.argb(204, 220, 250, 120),Color.argb(204, 125, 199, 255)},null);
	private boolean endFlg = false;
	private int inner_move_progress_color = Color.argb(128,217, 255, 249);
	public void startProgress(){
		endFlg = false;
		invalidate();
	}
	public void stopProgress(){
		// There is no invalidate here, so the loop ends at the next onDraw, which then draws only
		// the parent's layer.
		endFlg = true;
	}

	@Override
	public  int getWeight()
	{
		return mWeight;
	}

	@Override
	public  void setWeight(int weight)
	{
		if (weight < 1)
		{
			weight = 1;
		}
		this.mWeight = weight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!endFlg) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			RectF rect = new RectF(0 + getWeight(), 0 + getWeight()
					, getWidth() - getWeight(), getHeight() - getWeight());

			// gradient ring
			Matrix center = new Matrix();
			center.setTranslate(getWidth() / 2, getHeight() / 2);
			sweepGradient.setLocalMatrix(center);
			paint.setShader(sweepGradient);
			paint.setStrokeWidth(mWeight);
			canvas.drawArc(rect, 270, 360, false, paint);

			paint.setShader(null);

			// rotating highlight arcs, redrawn every frame until stopped
			degrees -= 4;
			// The offset runs 360, 356, ... 0, then -4 wraps back to 360, so the arcs step
			// counter-clockwise. At 356 the long arc starts at 266.
			if (degrees < 0) degrees = 360;
			paint.setColor(inner_move_progress_color);
			paint.setStrokeWidth(mWeight);
			canvas.drawArc(rect, (270 + degrees) % 360, 80, false, paint);
			// The shorter arc sits 180 degrees from the long one.
			canvas.drawArc(rect, (90 + degrees) % 360, 30, false, paint);

			// Requesting the next frame from inside onDraw drives the animation without a timer.
			invalidate();
		}
	}
}
