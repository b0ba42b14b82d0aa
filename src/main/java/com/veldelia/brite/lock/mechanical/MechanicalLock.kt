/*
 * Represents a lock with no radio link. Connecting, disconnecting and scan events do nothing, and
 * lock() and unlock() only echo the requested state to the callbacks. isLockType matches
 * MECHANICAL alone, so a MECHANICAL_BLE type is left to MechanicalBLELock.
 */
package com.veldelia.brite.lock.mechanical

import android.bluetooth.BluetoothDevice
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.lock.BloomLock

/**
 *
 * MechanicalLock
 *
 */
class MechanicalLock(macAddress: String, callbacks: BloomLock.LockCallbacks) : BloomLock(macAddress, callbacks) {

    override fun isLockType(type: Bike.LockType?): Boolean {
        return type == Bike.LockType.MECHANICAL
    }

    /**
     * Never calls onLockConnected, so callers waiting for a connection never hear back.
     */
    override fun connect() {}
    override fun disconnect() {}
    override fun onLockFound(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {}

    override fun lock() {
        callbacks.onLockStateChanged(LockCallbacks.LockState.LOCKED)
    }

    override fun unlock() {
        callbacks.onLockStateChanged(LockCallbacks.LockState.UNLOCKED)
    }

    /**
     * Nothing is stored, so this stays UNKNOWN after any lock() or unlock() call.
     */
    override fun getLockState(): LockCallbacks.LockState {
        return LockCallbacks.LockState.UNKNOWN
    }

    override fun isConnected(): Boolean {
        return false
    }

    override fun onScanRecordUpdated(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {}

    /**
     * Every animation getter returns LOADING, so each phase looks the same.
     */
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
}
