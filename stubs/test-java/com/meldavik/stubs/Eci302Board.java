/*
 * Stand-in for the ECI302 light and distance board, a USB device (0x735F:0x3039) that can't be had
 * here: a Robolectric shadow of UsbDeviceConnection, registered in robolectric.properties, that
 * answers the command frames written to the connection. A frame is AA AA 55 55 00 03 <cmd> <arg>
 * <cmd + arg>; the reply to one is read back from the IN endpoint.
 */
package com.meldavik.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbDeviceConnection.class)
public class Eci302Board extends ShadowUsbDeviceConnection {

    private static final int LIGHT_ON = 0x10, LIGHT_OFF = 0x04, HEART = 0x06, DISTANCE = 0x0B;

    private static volatile int sDistance = -1;
    private static volatile boolean sLightOn;
    private static volatile boolean sNoise;
    private static final List<String> sReceived = new CopyOnWriteArrayList<>();

    private byte[] mReply;

    /**
     * The distance that the board measures, in millimetres; below 0 it fails to measure.
     */
    public static void setDistance(int millimetres) {
        sDistance = millimetres;
    }

    /**
     * Line noise: the replies' checksums arrive wrong.
     */
    public static void setNoise(boolean noise) {
        sNoise = noise;
    }

    public static boolean isLightOn() {
        return sLightOn;
    }

    /**
     * The command frames received, as hex, in order.
     */
    public static List<String> received() {
        return sReceived;
    }

    public static void reset() {
        sDistance = -1;
        sLightOn = false;
        sNoise = false;
        sReceived.clear();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            receive(buffer, offset);
            return length;
        }
        byte[] reply = mReply;
        mReply = null;
        if (reply == null) return -1;
        int count = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, offset, count);
        return count;
    }

    private void receive(byte[] frame, int offset) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 9; i++) hex.append(String.format("%02X", frame[offset + i]));
        sReceived.add(hex.toString());
        if (!hex.toString().startsWith("AAAA55550003")) return;
        int cmd = frame[offset + 6] & 0xFF, arg = frame[offset + 7] & 0xFF;
        if ((frame[offset + 8] & 0xFF) != ((cmd + arg) & 0xFF)) return;
        if (cmd == LIGHT_ON) sLightOn = true;
        if (cmd == LIGHT_OFF) sLightOn = false;
        if (cmd == DISTANCE && arg == 0) {
            int distance = sDistance;
            mReply = distance >= 0 ? reply(0, DISTANCE, distance >> 8, distance) : reply(DISTANCE, 1, 0);
        } else if (cmd == LIGHT_ON || cmd == LIGHT_OFF || cmd == HEART || cmd == DISTANCE) {
            mReply = reply(cmd, 1, 1);
        }
    }

    /**
     * AA AA 55 55, the body, and the low byte of the body's sum as its checksum.
     */
    private static byte[] reply(int... body) {
        byte[] reply = {(byte) 0xAA, (byte) 0xAA, 0x55, 0x55, 0, 0, 0, 0, 0};
        int sum = sNoise ? 1 : 0;
        for (int i = 0; i < body.length; i++) {
            reply[4 + i] = (byte) body[i];
            sum += body[i] & 0xFF;
        }
        reply[4 + body.length] = (byte) sum;
        return Arrays.copyOf(reply, 5 + body.length);
    }
}
