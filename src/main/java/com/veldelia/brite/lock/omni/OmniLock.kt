package com.veldelia.brite.lock.omni

import android.bluetooth.BluetoothDevice
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.lock.top.TopLock

/**
 * Omni lock. It is driven like TopLock through the shared Bluetooth client, but its duration and
 * open state come from the scan record, read as LocationUpdateService.getOmniDuration reads them.
 */
open class OmniLock(macAddress: String, callbacks: BloomLock.LockCallbacks) : TopLock(macAddress, callbacks) {
    private var scanRecord: ByteArray? = null

    /**
     * After the record's first 5 bytes: bytes 26-27 as hex, then "R" when byte 13 is 01 (shut) or
     * "O", then "000", e.g. "1234R000". "" until the lock is found or for a record under 46 bytes.
     */
    override val duration: String
        get() {
            val record = scanRecord
            if (record == null || record.size < 46) return ""
            val hex = byteArrayToHex(record).substring(10)
            return hex.substring(42, 46) + (if (hex.substring(16, 18) == "01") "R" else "O") + "000"
        }

    override val isLockOpen: Boolean
        get() = duration.let { it.isNotEmpty() && it[4] != 'R' }

    override fun isLockType(type: Bike.LockType) = type == Bike.LockType.OMNI

    /**
     * Always scans first, since the open state is read from the scan record; TopLock.onLockFound
     * then connects or reports an open lock.
     */
    override fun connect() = findLock()

    override fun onLockFound(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        this.scanRecord = scanRecord
        super.onLockFound(device, rssi, scanRecord)
    }
}
