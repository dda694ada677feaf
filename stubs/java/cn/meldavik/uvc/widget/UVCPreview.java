/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc): a camera preview view.
 */
package cn.meldavik.uvc.widget;

public interface UVCPreview {
    void setAspectRatio(float aspectRatio);

    void setMirror(boolean mirror);

    void rotate(int degrees);
}
