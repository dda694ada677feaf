/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc), which no registry serves: a plain
 * View that keeps the preview's aspect ratio and shows the camera's latest frame in grey, mirrored
 * and rotated as asked.
 */
package cn.meldavik.uvc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import cn.meldavik.uvc.usb.UVCCameraManager;

public class SimpleUVCCameraTextureView extends View implements UVCPreview {

    private static final long FRAME_INTERVAL_MS = 40;

    private float mAspectRatio = -1;
    private boolean isMirror;
    private int mRotation;
    private volatile UVCCameraManager mSource;
    private volatile int mFrameWidth;
    private volatile int mFrameHeight;
    private byte[] mShownFrame;
    private Bitmap mBitmap;

    public SimpleUVCCameraTextureView(Context context) {
        super(context);
    }

    @Override
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio > 0 && aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    public void setMirror(boolean mirror) {
        isMirror = mirror;
        postInvalidate();
    }

    @Override
    public void rotate(int degrees) {
        mRotation = degrees;
        postInvalidate();
    }

    /**
     * The manager whose frames of width x height this view shows; null stops the preview.
     */
    public void setFrameSource(UVCCameraManager source, int width, int height) {
        mFrameWidth = width;
        mFrameHeight = height;
        mSource = source;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        if (mAspectRatio > 0 && width > 0) {
            setMeasuredDimension(width, (int) (width / mAspectRatio));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        UVCCameraManager source = mSource;
        if (source == null) return;
        int width = mFrameWidth, height = mFrameHeight;
        byte[] frame = source.getCameraBytes();
        if (frame != null && frame.length >= width * height && width > 0 && height > 0) {
            if (frame != mShownFrame) {
                int[] pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++) {
                    int grey = frame[i] & 0xFF;
                    pixels[i] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
                }
                mBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                mShownFrame = frame;
            }
            canvas.save();
            canvas.rotate(mRotation, getWidth() / 2f, getHeight() / 2f);
            if (isMirror) canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
            canvas.restore();
        }
        postInvalidateDelayed(FRAME_INTERVAL_MS);
    }
}
