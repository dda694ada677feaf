/*
 * Draws status text and eye markers over the rest of the screen. Setters store strings or the
 * eye-location array and call postInvalidate. onDraw places the texts at fixed pixel offsets from
 * the measured size and cycles the return code's color. When eye locations are present, it scales
 * them from a 1920x1080 camera frame to the view size, mirrors them horizontally, and draws
 * circles, half-circles and a connecting line.
 */
package com.meldavik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class Draw extends View {

    /**
     * One shared paint; the color and style changes made in onDraw carry over to the next frame.
     */
    private Paint paint;
    private String fpsText;
    private String returnCode;
    private String algorithmTime;
    private String algorithmInfo;

    private String action;
    private String actionTips;
    private String actionText;

    private int winWidth, winHeight;
    /**
     * Expected as {leftX, leftY, rightX, rightY} in camera-frame pixels.
     */
    private int[] location;
    /**
     * Frame counter that selects the return code's color.
     */
    private int minCount = 0;
    /**
     * Camera frame size that eye coordinates are scaled from.
     */
    private  float CamWidth = 1920f;
    private  float CamHeight = 1080f;

    public Draw(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setTextSize(30);
        paint.setTextAlign(Paint.Align.CENTER);

        actionText = "";
        fpsText = "";
        returnCode = "";
        algorithmTime = "";
        algorithmInfo = "";
        action = "";
        actionTips = "";


    }

    public void setReturn(String string) {
        returnCode = string;
        postInvalidate();
    }



    public void setLoaction(int[] locations) {
        // The array is kept by reference. Once location[0] is positive, onDraw reads four entries.
        location = locations;
        postInvalidate();
    }


    public void setFps(String fps) {
        fpsText = "FPS: " + fps;
        postInvalidate();
    }


    public void setAlgorithmTime(String algorithmTime) {
        this.algorithmTime = "算法耗时: " + algorithmTime;
        postInvalidate();
    }


    public void setAlgorithmInfo(String algorithmInfo) {
        this.algorithmInfo = "算法信息:" + algorithmInfo;
        postInvalidate();
    }

    public void setAction(String action) {
        this.action = action;
        postInvalidate();
    }


    public void setActionTips(String actionTips) {
        this.actionTips = actionTips;
        postInvalidate();
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes as given, whatever the mode, and caches them for the text positions.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        winHeight = getMeasuredHeight();
        winWidth = getMeasuredWidth();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas != null) {
            // The counter runs 0..100 and then resets. 100 % 6 is 4 and the next value is 0, so
            // color index 5 is skipped once per cycle.
            if (minCount < 100) {
                minCount++;
            } else {
                minCount = 0;
            }

            // Text is centre-aligned, so x is the middle of each string. These lines use whatever
            // color the paint holds from the end of the previous frame, which is red after the
            // first frame.
            canvas.drawText(fpsText, winWidth - 165, 85, paint);
            canvas.drawText(algorithmTime, 175, winHeight - 45, paint);
            canvas.drawText(algorithmInfo, 500, winHeight - 20, paint);
            canvas.drawText(action, winWidth/2, 45, paint);
            canvas.drawText(actionTips, winWidth/2, 122, paint);

            // cycle the return code color on every frame
            switch (minCount % 6) {
                case 0:
                    paint.setColor(Color.YELLOW);
                    break;
                case 1:
                    paint.setColor(Color.BLUE);
                    break;
                case 2:
                    paint.setColor(Color.GREEN);
                    break;
                case 3:
                    paint.setColor(Color.RED);
                    break;
                case 4:
                    paint.setColor(Color.argb(255, 255, 181, 216));
                    break;
                case 5:
                    paint.setColor(Color.argb(255, 0, 255, 255));
                    break;
            }


            // Only the return code is drawn after the color switch, so only it gets the cycling
            // color.
            canvas.drawText(returnCode, winWidth - 65, winHeight - 30, paint);

            paint.setColor(Color.RED);
            canvas.save();
            // mirror horizontally around the view center
            canvas.scale(-1, 1, winWidth / 2, winHeight / 2);
            // A null array or a left-eye x of 0 or less skips the eye markers.
            if((location != null) && (location[0] > 0) ) {
                    paint.setStrokeWidth(2);
                    paint.setStyle(Paint.Style.STROKE);
                    Log.e("左眼位置", "左眼位置x" + location[0] + "左眼位置y" + location[1]);
                    // scale camera coordinates to view coordinates
                    float wRatio = winWidth / CamWidth;
                    float hRatio = winHeight / CamHeight;

                    //左眼
                    int left_x = (int)(location[0] * wRatio);
                    int left_y = (int) (location[1] * hRatio);

                    //left
                    canvas.drawCircle(left_x, left_y, 50, paint);
                    // In unmirrored canvas space the left eye's half-circle spans 90 to 270
                    // degrees, and the right eye's spans -90 to 90.
                    canvas.drawArc(new RectF(left_x - 20, left_y - 20,
                            left_x + 20, left_y + 20), 90, 180, false, paint);

                    //右眼
                    Log.e("右眼位置", "右眼位置x" + location[2] + "右眼位置y" + location[3]);
                    int right_x = (int) (location[2] * wRatio);
                    int right_y = (int) (location[3] * hRatio);
                    //right
                    canvas.drawCircle(right_x, right_y, 50, paint);
                    canvas.drawArc(new RectF(right_x - 20, right_y - 20,
                            right_x + 20, right_y + 20), -90, 180, false, paint);

                    //两眼连线
                    PointF p1 = new PointF(left_x, left_y);
                    PointF p2 = new PointF(right_x, right_y);
                    canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);

                    //两眼间距离
                    float d = (float) Math.sqrt(((p2.x-p1.x)*(p2.x-p1.x))+((p2.y-p1.y)*(p2.y-p1.y)));
                    //计算斜率
                    float k = (p2.y - p1.y)/(p2.x-p1.x);
                    //計算角
			       double angle = Math.atan(k);//反正切函數
                    PointF pp = new PointF((p1.x+p2.x)/2, (p1.y+p2.y)/2);
                    Log.e("角度", "angle:" + angle+ "dis:" + d+" K: "+ k);


                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(1);

                }
                // Removes the mirror scale pushed by the save above.
                canvas.restore();

            }
        }
}
