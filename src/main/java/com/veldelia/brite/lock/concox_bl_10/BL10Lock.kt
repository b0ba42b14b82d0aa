package com.veldelia.brite.lock.concox_bl_10

import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.lock.mechanical.MechanicalBLELock

/**
 * Concox BL10 lock, handled like MechanicalBLELock: found by its MAC address counts as connected,
 * and lock / unlock report the new state.
 */
class BL10Lock(macAddress: String, callbacks: BloomLock.LockCallbacks) : MechanicalBLELock(macAddress, callbacks) {
    override fun isLockType(type: Bike.LockType?) = type == Bike.LockType.BL_10
}
