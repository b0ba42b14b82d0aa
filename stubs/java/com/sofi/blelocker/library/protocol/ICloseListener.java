// Stand-in for the Sofi BLE locker library's ICloseListener (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library.protocol;

/** Told when the lock is pushed shut. */
public interface ICloseListener {
    void onNotifyClose();
}
