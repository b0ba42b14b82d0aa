// Stand-in for the LINKA API kit's lock-state type (obfuscated name b) (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.Lock.FirmwareAPI.b;

public enum b {
    UNLOCKING("Unlocking"), UNLOCKED("Unlocked"), LOCKING("Locking"), LOCKED("Locked");

    private final String label;

    b(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
