/*
 * Runs a 30-second legacy LE scan, passes every named device it sees to the listener, then signals
 * the end with onDiscoveryCompleted. startScan starts the scan and posts stopScan as its timeout,
 * and stopDiscovery ends it early. Nothing is filtered or deduplicated here, so one device may be
 * reported many times in a scan.
 */
package com.veldelia.brite.lock_old;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

public class BLELocationService {
    private BluetoothAdapter mBluetoothAdapter;
    private Context context;
    private BLELocationService.BLEDiscoverListener listener;
    private boolean isScanning;
    private Handler handler = new Handler();

    public BLELocationService(Context context, @NonNull BLEDiscoverListener listener) {
        this.context = context;
        this.listener = listener;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public boolean isBluetoothenabled() {
        // Also returns true when there is no adapter, and a later discoverDevice then starts no
        // scan.
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) return true;
        return false;
    }

    public void discoverDevice() {
        // With Bluetooth off nothing starts, so no onDiscoveryCompleted follows either.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            startScan.run();
        }
    }

    /**
     * Stopping early still calls onDiscoveryCompleted on the listener, once: the pending timeout
     * goes.
     */
    public void stopDiscovery() {
        handler.removeCallbacks(stopScan);
        stopScan.run();
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device.getName() == null) {
                return;
            }
            // Called for each advertisement received, so repeats of one address arrive as separate
            // calls.
            listener.onDeviceFound(device.getAddress(), device.getName(), rssi, scanRecord);
        }
    };


    private Runnable stopScan = new Runnable() {

        @Override
        public void run() {
            if (mBluetoothAdapter != null) {
                isScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // Completion is reported both on the timeout and on stopDiscovery.
                if (listener != null) {
                    listener.onDiscoveryCompleted();
                }
            }
        }
    };

    private Runnable startScan = new Runnable() {

        @Override
        public void run() {
            if (mBluetoothAdapter != null) {
                if (mLeScanCallback == null) {
                    return;
                }
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                // Dropping a pending timeout before posting a new one keeps one stopScan per scan,
                // so a restart gets a full 30 s.
                handler.removeCallbacks(stopScan);
                isScanning = true;
                handler.postDelayed(stopScan, 30000L);
            }
        }
    };

    public interface BLEDiscoverListener {
        void onDeviceFound(String address, String name, int rssi, byte[] scanRecord);

        void onDiscoveryCompleted();
    }
}
