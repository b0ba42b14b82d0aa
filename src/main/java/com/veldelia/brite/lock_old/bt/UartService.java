package com.veldelia.brite.lock_old.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The lock's BLE UART (Nordic UART service) on an open GATT connection: bytes for the lock are
 * written to the service's RX characteristic.
 */
public class UartService {
    private static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    private final BluetoothGatt gatt;

    public UartService(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Does nothing when the connected device has no UART service.
     */
    public void writeRXCharacteristic(byte[] value) {
        BluetoothGattService service = gatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(RX_CHAR_UUID);
        if (rx == null) return;
        rx.setValue(value);
        gatt.writeCharacteristic(rx);
    }
}
