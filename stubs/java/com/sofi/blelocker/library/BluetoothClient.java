// Stand-in for the Sofi BLE locker library's BluetoothClient (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sofi.blelocker.library.connect.listener.BleConnectStatusListener;
import com.sofi.blelocker.library.connect.options.BleConnectOptions;
import com.sofi.blelocker.library.model.BleGattProfile;
import com.sofi.blelocker.library.protocol.ICloseListener;
import com.sofi.blelocker.library.protocol.IConnectResponse;
import com.sofi.blelocker.library.protocol.IEmptyResponse;
import com.sofi.blelocker.library.protocol.IQueryOpenStateResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the locks themselves: each MAC address is one lock, shut at first. A lock connects
 * while Bluetooth is on, opens when told, answers its open state, and tells the close listeners
 * when it is pushed shut ({@link #closeLock}, the rider's hand). Every answer is posted to the main
 * looper.
 */
public class BluetoothClient implements IBluetoothClient {

    private static class Lock {
        boolean connected;
        boolean open;
        final List<BleConnectStatusListener> statusListeners = new ArrayList<>();
        final List<ICloseListener> closeListeners = new ArrayList<>();
    }

    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Lock> locks = new HashMap<>();

    public BluetoothClient(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    private Lock lock(String mac) {
        String key = mac.toUpperCase(Locale.ROOT);
        Lock lock = locks.get(key);
        if (lock == null) {
            lock = new Lock();
            locks.put(key, lock);
        }
        return lock;
    }

    private void reportStatus(String mac, Lock lock, int status) {
        for (BleConnectStatusListener listener : new ArrayList<>(lock.statusListeners)) {
            main.post(() -> listener.onConnectStatusChanged(mac, status));
        }
    }

    @Override
    public synchronized void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        lock(mac).statusListeners.add(listener);
    }

    @Override
    public synchronized void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        lock(mac).statusListeners.remove(listener);
    }

    @Override
    public synchronized void notifyClose(String mac, ICloseListener listener) {
        lock(mac).closeListeners.add(listener);
    }

    @Override
    public synchronized void unnotifyClose(String mac, ICloseListener listener) {
        lock(mac).closeListeners.remove(listener);
    }

    @Override
    public synchronized void connect(String mac, BleConnectOptions options, IConnectResponse response) {
        if (adapter == null || !adapter.isEnabled()) {
            main.post(() -> response.onResponseFail(Code.BLUETOOTH_DISABLED));
            return;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase(Locale.ROOT))) {
            main.post(() -> response.onResponseFail(Code.REQUEST_FAILED));
            return;
        }
        Lock lock = lock(mac);
        lock.connected = true;
        reportStatus(mac, lock, Code.STATUS_CONNECTED);
        main.post(() -> response.onResponseSuccess(new BleGattProfile(mac)));
    }

    @Override
    public synchronized void openLock(String mac, String key, boolean beep, IEmptyResponse response) {
        Lock lock = lock(mac);
        if (!lock.connected) {
            main.post(() -> response.onResponseFail(Code.NOT_CONNECTED));
            return;
        }
        lock.open = true;
        main.post(response::onResponseSuccess);
    }

    @Override
    public synchronized void queryOpenState(String mac, String key, IQueryOpenStateResponse response) {
        Lock lock = lock(mac);
        if (!lock.connected) {
            main.post(() -> response.onResponseFail(Code.NOT_CONNECTED));
            return;
        }
        boolean open = lock.open;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The stand-in lock's battery is always full.
        main.post(() -> response.onResponseSuccess(now, "100", open));
    }

    /** The stand-in runs no device search, so there is none to stop. */
    @Override
    public void stopSearch() {
    }

    @Override
    public synchronized void disconnect(String mac) {
        Lock lock = lock(mac);
        if (!lock.connected) return;
        lock.connected = false;
        reportStatus(mac, lock, Code.STATUS_DISCONNECTED);
    }

    /** The rider pushes the lock at mac shut: an open lock closes and tells its close listeners. */
    public synchronized void closeLock(String mac) {
        Lock lock = lock(mac);
        if (!lock.open) return;
        lock.open = false;
        for (ICloseListener listener : new ArrayList<>(lock.closeListeners)) {
            main.post(listener::onNotifyClose);
        }
    }
}
