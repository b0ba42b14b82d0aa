// Stand-in for the Sofi BLE locker library's BluetoothLog (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library.utils;

import android.util.Log;

public class BluetoothLog {
    public static void v(String msg) {
        Log.v("BluetoothLog", msg);
    }
}
