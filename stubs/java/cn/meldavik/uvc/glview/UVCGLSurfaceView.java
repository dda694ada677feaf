/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc): the OpenGL preview view, drawn
 * here as a plain View.
 */
package cn.meldavik.uvc.glview;

import android.content.Context;

import cn.meldavik.uvc.widget.SimpleUVCCameraTextureView;

public class UVCGLSurfaceView extends SimpleUVCCameraTextureView {

    public UVCGLSurfaceView(Context context) {
        super(context);
    }
}
