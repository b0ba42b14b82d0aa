// Stand-in for the Sofi BLE locker library's IBluetoothClient (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library;

import com.sofi.blelocker.library.connect.listener.BleConnectStatusListener;
import com.sofi.blelocker.library.connect.options.BleConnectOptions;
import com.sofi.blelocker.library.protocol.ICloseListener;
import com.sofi.blelocker.library.protocol.IConnectResponse;
import com.sofi.blelocker.library.protocol.IEmptyResponse;
import com.sofi.blelocker.library.protocol.IQueryOpenStateResponse;

public interface IBluetoothClient {
    void registerConnectStatusListener(String mac, BleConnectStatusListener listener);

    void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener);

    void notifyClose(String mac, ICloseListener listener);

    void unnotifyClose(String mac, ICloseListener listener);

    void connect(String mac, BleConnectOptions options, IConnectResponse response);

    void openLock(String mac, String key, boolean beep, IEmptyResponse response);

    void queryOpenState(String mac, String key, IQueryOpenStateResponse response);

    void stopSearch();

    void disconnect(String mac);
}
