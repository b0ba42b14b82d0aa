package com.veldelia.brite.lock.omni

import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.lock.BloomLock

/**
 * Omni cable lock: the same lock as OmniLock, for bikes of type OMNI_CABLE.
 */
class OmniCableLock(macAddress: String, callbacks: BloomLock.LockCallbacks) : OmniLock(macAddress, callbacks) {
    override fun isLockType(type: Bike.LockType) = type == Bike.LockType.OMNI_CABLE
}
