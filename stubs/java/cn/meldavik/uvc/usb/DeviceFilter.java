/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc): a USB device filter by vendor
 * and product id.
 */
package cn.meldavik.uvc.usb;

import android.hardware.usb.UsbDevice;

public final class DeviceFilter {
    /**
     * -1 matches any id.
     */
    private final int mVendorId;
    private final int mProductId;
    /**
     * A device that this filter matches is left out rather than taken.
     */
    public final boolean isExclude;

    public DeviceFilter(int vendorId, int productId, boolean isExclude) {
        mVendorId = vendorId;
        mProductId = productId;
        this.isExclude = isExclude;
    }

    public boolean matches(UsbDevice device) {
        return (mVendorId == -1 || device.getVendorId() == mVendorId)
                && (mProductId == -1 || device.getProductId() == mProductId);
    }
}
