// Stand-in for the Sofi BLE locker library's BleGattProfile (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library.model;

/** The connected lock's profile; the callers only print it. */
public class BleGattProfile {
    private final String mac;

    public BleGattProfile(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "BleGattProfile{" + mac + "}";
    }
}
