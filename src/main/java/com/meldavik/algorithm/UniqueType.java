/*
 * Lists five kinds of device identifier; OTHER covers anything else.
 */
package com.meldavik.algorithm;

/**
 * 设备唯一识别符类型
 */
public enum UniqueType {
    MAC, ANDROID_ID, SERIAL_NUMBER, IMEI, OTHER
}
