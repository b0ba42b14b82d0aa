// Stand-in for the LINKA API kit's LockStatusPacket (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms;

import com.linka.linkaapikit.module.Lock.FirmwareAPI.b.b;

public class LockStatusPacket {
    /** Why the state changed; the stand-in leaves it 0. */
    public int mTransitionReason;
    private final b lockState;

    public LockStatusPacket(b lockState) {
        this.lockState = lockState;
    }

    public b GetLockState() {
        return lockState;
    }
}
