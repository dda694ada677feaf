package com.meldavik.iris;

/** Companion device model. Tell the SDK which device model currently is.
  */
public class DeviceModel {
    public static final String TCI303_25CM   = "TCI303_25CM";
    public static final String ECI301_25CM   = "ECI301_25CM";
    public static final String ECI302        = "ECI302";
    /**
     * This value differs from the constant's name, so compare against the constant rather than a
     * literal.
     */
    public static final String ECI303        = "ECI303-BO";
    public static final String ECI305        = "ECI305";
    public static final String TCI301_30CM   = "TCI301_30CM";
    public static final String ECI102        = "ECI102";
    public static final String TCI322        = "TCI322";
}
