// Stand-in for the LINKA API kit's Linka model (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.model;

/** One lock's state as its LockController last saw it; a lock starts shut. */
public class Linka {
    public boolean isLocked = true;
    public boolean isUnlocked;
    public boolean isUnlocking;
    public boolean isLocking;
    public boolean isConnected;
    private final String macAddress;

    public Linka(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public String getMACAddress() {
        return macAddress;
    }
}
