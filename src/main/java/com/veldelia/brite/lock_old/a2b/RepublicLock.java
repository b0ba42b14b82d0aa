package com.veldelia.brite.lock_old.a2b;

/**
 * A standard class for the establishment of Bluetooth connection used as a message string when
   * connecting a Bluetooth device.
 */

public class RepublicLock {

    /**
     * The string literals of the different disconnection code status.
     */
    public static final String
        DISCONNECT_CONNECT_REASON_BLUETOOTH = "bluetooth_disconnect",
        DISCONNECT_CONNECT_REASON_MANUAL = "manual_disconnect";

    /**
     * The string contants of the different connection reasons.
     */
    public static final String
        CONNECT_REASON_UNLOCK = "unlock",
        CONNECT_REASON_START_RENTAL = "start_rental",
        CONNECT_REASON_END_RENTAL = "end_rental",
        CONNECT_REASON_CONNECT = "connect";

}
