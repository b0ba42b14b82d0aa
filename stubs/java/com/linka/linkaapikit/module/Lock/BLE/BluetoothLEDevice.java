// Stand-in for the LINKA API kit's BluetoothLEDevice (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.Lock.BLE;

import android.bluetooth.BluetoothDevice;

/** A lock found by a scan. */
public class BluetoothLEDevice {
    private final BluetoothDevice device;

    public BluetoothLEDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }
}
