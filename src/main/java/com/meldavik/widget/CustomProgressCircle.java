/*
 * Draws a full circle in the base color, then an arc in the foreground color that sweeps clockwise
 * from the top in proportion to progress over max. The constructor sets defaults, then overrides
 * them from raw radius, weight, color and baseColor attributes read with no namespace. The setters
 * clamp their inputs, and setProgress schedules a redraw.
 */
package com.meldavik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 *  ProgressCircle
 */
public class CustomProgressCircle extends View {

	private int mMax;

	private int mProgress;

	private int mRadius;

	private int mWeight;

	private int mColor;

	private int mBaseColor;

	public CustomProgressCircle(Context context) {
		this(context,null);
	}

	public CustomProgressCircle(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public CustomProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setProgress(0);
		setMax(100);
		setWeight(1);
		setColor(Color.WHITE);
		setBaseColor(Color.GRAY);
		mRadius =30;
		float density = getContext().getResources().getDisplayMetrics().density;
		// sizes given with a dip/dp/sp suffix are scaled by the display density
		String temp = attrs == null ? null : attrs.getAttributeValue(null,"radius");
		if (temp!=null) {
			if ( temp.indexOf("dip")>=0) {
				// Example: "12dp" at density 2.0 gives 24 pixels. Only the plain-number branch
				// catches parse errors, so a malformed value with a unit suffix throws from
				// Float.valueOf.
				mRadius = (int)(Float.valueOf(temp.replace("dip", ""))*density);
			}else if ( temp.indexOf("dp")>=0) {
				mRadius = (int)(Float.valueOf(temp.replace("dp", ""))*density);
			}else if ( temp.indexOf("sp")>=0) {
				mRadius = (int)(Float.valueOf(temp.replace("sp", ""))*density);
			}
			else
			{
				try
				{
					// A value with no suffix is taken as pixels. A non-integer such as "12.5"
					// fails to parse and leaves the default of 30.
					mRadius = Integer.valueOf(temp);
				}
				catch(Exception e){}
			}
		}
		temp = attrs == null ? null : attrs.getAttributeValue(null, "weight");
		if ( temp !=null) {
			if ( temp.indexOf("dip")>=0)
			{
				setWeight((int)( Float.valueOf(temp.replace("dip", ""))*density));
			}
			else if ( temp.indexOf("dp")>=0)
			{
				setWeight((int)( Float.valueOf(temp.replace("dp", ""))*density));
			}
			else if ( temp.indexOf("sp")>=0)
			{
				setWeight((int)( Float.valueOf(temp.replace("sp", ""))*density));
			}
			else
			{
				try
				{
					setWeight(Integer.valueOf(temp));
				}catch(Exception e){}
			}
		}

		temp = attrs == null ? null : attrs.getAttributeValue(null, "color");
		if ( temp !=null) {
			// Color.parseColor throws IllegalArgumentException for text it cannot parse.
			setColor(Color.parseColor(temp));
		}

		temp = attrs == null ? null : attrs.getAttributeValue(null, "baseColor");
		if ( temp !=null) {
			setBaseColor(Color.parseColor(temp));
		}
	}

	public  int getProgress()
	{
		return mProgress;
	}

	public  void setProgress(int progress)
	{
		// Progress is clamped against the max at the time of the call, and setMax does not clamp
		// it again later. Negative values are stored unchanged.
		if (progress>getMax())
		{
			progress = getMax();
		}
		this.mProgress = progress;
		postInvalidate();
	}

	public  int getMax()
	{
		return mMax;
	}

	public  void setMax(int max)
	{
		if (max <= 0)
		{
			// Keeping max at 1 or more stops onDraw from dividing by zero. Changing max does not
			// trigger a redraw.
			max =1;
		}
		this.mMax = max;
	}

	public  int getWeight()
	{
		return mWeight;
	}

	public  void setWeight(int weight)
	{
		if (weight < 1)
		{
			// Weight is both the stroke width and the ring's inset, so it is kept at 1 pixel or
			// more.
			weight = 1;
		}
		this.mWeight = weight;
	}

	public  int getColor()
	{
		return mColor;
	}

	public  void setColor(int color)
	{
		this.mColor = color;
	}

	public  int getBaseColor()
	{
		return mBaseColor;
	}

	public  void setBaseColor(int baseColor)
	{
		this.mBaseColor = baseColor;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		// Insetting by the weight keeps the stroke inside the view: a 100x100 view with weight 4
		// gives the oval (4, 4, 96, 96).
		RectF rect = new RectF(0+getWeight(), 0+getWeight()
				, getWidth()-getWeight(), getHeight()-getWeight());
		paint.setColor(getBaseColor());
		paint.setStrokeWidth(getWeight());

		// background ring
		canvas.drawArc(rect, 270, 360, false, paint);
		canvas.drawArc(rect, 270, 360, false, paint);
		// progress arc, starting at the top
		paint.setColor(getColor());
		paint.setStrokeWidth(getWeight());

		// Angle 270 is the top of the circle. Progress 25 of max 100 sweeps 90 degrees and ends at
		// the right-hand side.
		canvas.drawArc(rect, 270, (float) getProgress() * 360 / getMax(), false, paint);
	}
}
