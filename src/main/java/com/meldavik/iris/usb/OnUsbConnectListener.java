/*
 * Adds empty disconnect, attach and detach hooks to OnConnectListener, so subclasses override only
 * those they need plus both connect callbacks.
 */
package com.meldavik.iris.usb;

import android.hardware.usb.UsbDevice;

public abstract class OnUsbConnectListener implements OnConnectListener {

    public void onDisconnected() {

    }

    public void onAttach(UsbDevice usbDevice) {

    }

    public void onDettach(UsbDevice usbDevice) {

    }

}
