/*
 * Holds integer result codes: OK is zero and every other constant is a distinct negative error
 * value from -1001 to -1020.
 */
package com.meldavik.iris.api.constant;

public class Code {

    public final static int OK             = 0;

    public final static int ERROR_CAMERA   = -1001;

    public final static int ERROR_BUSY     = -1002;

    public final static int ERROR_PARAM    = -1003;

    public final static int ERROR_TIMEOUT  = -1004;

    public final static int ERROR_CANCEL   = -1005;

    public final static int ERROR_INIT_FAILED    = -1019;

    public final static int ERROR_INTERNAL = -1020;

}
