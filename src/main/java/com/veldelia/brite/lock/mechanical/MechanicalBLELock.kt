/*
 * Treats a Bluetooth lock as a BloomLock without a lock protocol of its own. connect() starts the
 * inherited findLock() search, each onLockFound call is passed on as onLockConnected, and
 * disconnect() hands off to deInit(). lock() and unlock() report the requested state to the
 * callbacks straight away, and the class is open so it can be subclassed.
 */
package com.veldelia.brite.lock.mechanical

import android.bluetooth.BluetoothDevice
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.lock.BloomLock

/**
 *
 * Mechanical Ble Lock
 *
 */
open class MechanicalBLELock(macAddress: String, callbacks: BloomLock.LockCallbacks): BloomLock(macAddress, callbacks) {
    override fun connect() {
        findLock()
    }

    override fun disconnect() {
        deInit()
    }
    /**
     * Runs on each call, ignoring device, rssi and scan record, so any match the search reports
     * counts as connected.
     */
    override fun onLockFound(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        callbacks.onLockConnected()
    }

    override fun isLockType(type: Bike.LockType?): Boolean {
        return type === Bike.LockType.MECHANICAL_BLE
    }

    override fun lock() {
       // Nothing is sent to the device here, so the callback shows the request rather than a
       // confirmed state.
       callbacks.onLockStateChanged(LockCallbacks.LockState.LOCKED)
    }

    override fun unlock() {
        callbacks.onLockStateChanged(LockCallbacks.LockState.UNLOCKED)
    }

    /**
     * Always UNKNOWN, whatever lock() or unlock() last reported, because no state is stored.
     */
    override fun getLockState(): LockCallbacks.LockState {
        return LockCallbacks.LockState.UNKNOWN
    }

    /**
     * Returns false even after onLockConnected has fired.
     */
    override fun isConnected(): Boolean {
        return false
    }

    override fun getUnlockingAnimation(): BloomAnimations {
        return BloomAnimations.LOADING
    }

    override fun getLockingAnimation(): BloomAnimations {
        return BloomAnimations.LOADING
    }

    override fun getUnlockedAnimation(): BloomAnimations {
        return BloomAnimations.LOADING
    }

    override fun getLockedAnimation(): BloomAnimations {
        return BloomAnimations.LOADING
    }

    override fun onScanRecordUpdated(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {}
}
