// Stand-in for the Sofi BLE locker library's Code (com.sofi.blelocker.library, vendor AAR, not served): result and status codes.
package com.sofi.blelocker.library;

public class Code {
    public static final int REQUEST_FAILED = -1;
    public static final int BLUETOOTH_DISABLED = -2;
    public static final int NOT_CONNECTED = -3;
    /** Connection status passed to BleConnectStatusListener (the callers treat 16 as connected). */
    public static final int STATUS_CONNECTED = 16;
    public static final int STATUS_DISCONNECTED = 32;

    public static String toString(int code) {
        switch (code) {
            case REQUEST_FAILED:
                return "REQUEST_FAILED";
            case BLUETOOTH_DISABLED:
                return "BLUETOOTH_DISABLED";
            case NOT_CONNECTED:
                return "NOT_CONNECTED";
            default:
                return "CODE " + code;
        }
    }
}
