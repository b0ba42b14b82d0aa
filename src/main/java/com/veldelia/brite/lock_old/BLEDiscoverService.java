/*
 * Looks for one lock by MAC address with the legacy LE scan, reporting it when seen or reporting a
 * failure after 30 s. discoverDevice stores the address and runs startScan, which starts the scan
 * and posts stopScan as a timeout. The scan callback and stopScan share isDeviceFound, so a found
 * device is not also reported as a failure. The extract methods read fields at fixed offsets of
 * the raw scan record.
 */
package com.veldelia.brite.lock_old;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

import com.veldelia.brite.utils.logger.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BLEDiscoverService {
  Handler handler = new Handler();
  Activity context;
  BLEDiscoverListener listener;
  String MACAddress;
  private BluetoothAdapter mBluetoothAdapter;
  private boolean isScanning;
  private static final int REQUEST_ENABLE_BT = 1;
  private boolean isDeviceFound;

  public BLEDiscoverService(Activity context, BLEDiscoverListener listener) {
    this.context = context;
    this.listener = listener;

    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

    mBluetoothAdapter = bluetoothManager.getAdapter();

    // With Bluetooth off, asks the user to turn it on through the activity's result with
    // REQUEST_ENABLE_BT; with no adapter there is no prompt.
    if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }
  }

  public void discoverDevice(String MACAddress) {
    if (MACAddress == null) return;
    // Returns without scanning while the adapter is in classic discovery.
    if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
      return;
    }
    if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    } else {
      // With a null adapter this branch still runs, but startScan then does nothing.
      this.MACAddress = MACAddress;
      startScan.run();
    }
  }

  private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

    @Override public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      // Advertisers without a name are skipped before the address is compared.
      if (device.getName() == null) {
        return;
      }
      if (device.getAddress().equals(MACAddress)) {

        mBluetoothAdapter.cancelDiscovery();
        isDeviceFound = true;

        if (listener != null) {
          // trim drops the newline that Base64.DEFAULT puts after the code.
          listener.onDeviceFound(device, extractDuration(scanRecord).trim());
        }

        // isDeviceFound is already true here, so stopScan skips onDiscoveryFailed and then resets
        // the flag. The pending timeout goes, so it cannot report a failure later.
        handler.removeCallbacks(stopScan);
        stopScan.run();
      }
    }
  };


  private Runnable stopScan = new Runnable() {

    @Override public void run() {
      if (mBluetoothAdapter != null) {
        isScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mBluetoothAdapter.cancelDiscovery();
        if (!isDeviceFound) {
          if (listener != null) {
            listener.onDiscoveryFailed();
          }
        }
        isDeviceFound = false;
      }
    }
  };

  private Runnable startScan = new Runnable() {

    @Override public void run() {
      if (mBluetoothAdapter != null) {
        isDeviceFound = false;
        Log.d("DEBUG", "RUNNING SCAN");
        if (mBluetoothAdapter == null || mLeScanCallback == null) {
          return;
        }
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        // A pending timeout is removed first so each scan gets its own 30 s window.
        handler.removeCallbacks(stopScan);
        isScanning = true;
        handler.postDelayed(stopScan, 30000L);
      }
    }
  };

  public int extractPowerLevel(byte[] scanRecord) {
    // Same layout as the lock's record: bytes 27 and 28 big-endian, so 0x0C 0xE4 is 3300, which
    // gives 100.
    int battery = ByteBuffer.wrap(Arrays.copyOfRange(scanRecord, 27, 29)).getShort();
    // remove the 3200 offset and cap the result at 100
    battery = battery - 3200;
    if (battery > 100) {
      battery = 100;
    }
    return battery;
  }

  public short extractBikeNumber(byte[] scanRecord) {
    // bytes 9-10 hold the bike number as a big-endian short
    return ByteBuffer.wrap(Arrays.copyOfRange(scanRecord, 9, 11)).getShort();
  }

  public String extractDuration(byte[] scanRecord) {
    // Encodes the 16 bytes at offsets 11 to 26; a record shorter than 11 bytes makes copyOfRange
    // throw.
    return Base64.encodeToString(Arrays.copyOfRange(scanRecord, 11, 27), Base64.DEFAULT);
  }

  public interface BLEDiscoverListener {
    void onDeviceFound(BluetoothDevice device, String duration);

    void onDiscoveryFailed();
  }
}
