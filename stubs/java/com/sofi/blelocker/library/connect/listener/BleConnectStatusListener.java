// Stand-in for the Sofi BLE locker library's BleConnectStatusListener (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library.connect.listener;

public abstract class BleConnectStatusListener {
    /** status is Code.STATUS_CONNECTED or Code.STATUS_DISCONNECTED. */
    public abstract void onConnectStatusChanged(String mac, int status);
}
