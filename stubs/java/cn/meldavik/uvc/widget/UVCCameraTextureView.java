/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc): the texture preview view.
 */
package cn.meldavik.uvc.widget;

import android.content.Context;

public class UVCCameraTextureView extends SimpleUVCCameraTextureView {

    public UVCCameraTextureView(Context context) {
        super(context);
    }
}
