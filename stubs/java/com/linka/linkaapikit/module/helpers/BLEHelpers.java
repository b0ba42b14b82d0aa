// Stand-in for the LINKA API kit's BLEHelpers (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.helpers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.linka.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.linka.linkaapikit.module.model.Linka;

import java.util.List;

public class BLEHelpers {

    public static BluetoothLEDevice makeBluetoothLEDevice(BluetoothDevice device, int rssi, byte[] scanRecord, boolean isLinka) {
        return new BluetoothLEDevice(device);
    }

    /**
     * Keeps one entry per address in both lists and returns the device's Linka. The stand-in cannot
     * tell a LINKA from other advertisers, so every device counts as one.
     */
    public static Linka upsertBluetoothLEDeviceList(List<BluetoothLEDevice> devices, List<Linka> linkas,
                                                    BluetoothDevice device, int rssi, byte[] scanRecord) {
        String address = device.getAddress();
        devices.removeIf(d -> d.getAddress().equals(address));
        devices.add(new BluetoothLEDevice(device));
        for (Linka linka : linkas) {
            if (linka.getMACAddress().equals(address)) return linka;
        }
        Linka linka = new Linka(address);
        linkas.add(linka);
        return linka;
    }

    /** The Bluetooth adapter, or null when the device has none. */
    public static BluetoothAdapter checkBLESupportForAdapter(Activity activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
