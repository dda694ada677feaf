/*
 * Reports a connection attempt's success, or its failure with code and message.
 */
package com.meldavik.iris.usb;

public interface OnConnectListener {

    void onConnected();

    void onConnectFailed(int errCode, String errMsg);
}
