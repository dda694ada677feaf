/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc): a frame size.
 */
package cn.meldavik.uvc.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
