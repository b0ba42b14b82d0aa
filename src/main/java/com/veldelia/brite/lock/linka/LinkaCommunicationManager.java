/*
 * Supplies do-nothing bodies for the seven packet and warning callbacks that the LINKA controller
 * reports through its communication manager. A subclass can then receive lock information, status,
 * settings, battery and tamper warnings and context packets by overriding just the ones it reacts
 * to.
 */
package com.veldelia.brite.lock.linka;

import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.linka.linkaapikit.module.widget.LockController;

/**
 * Empty defaults, so that subclasses override only the callbacks they need.
 */
public abstract class LinkaCommunicationManager implements LockController.LinkaBLECommunicationManager {

    @Override
    public void onFetchLockInfoPacket(LockController controller, LockInfoPacket infoPacket) {
    }

    @Override
    public void onFetchLockStatusPacket(LockController controller, LockStatusPacket statusPacket) {
    }

    /**
     * Settings packets are ignored by default. LinkaLock's manager overrides only the status
     * callback, so this and the other empty bodies stay silent for it.
     */
    @Override
    public void onFetchLockSettingsPacket(LockController controller, LockSettingPacket lsp) {
    }

    @Override
    public void onFetchLockBatteryCriticallyLowWarning(LockController controller, LockStatusPacket statusPacket) {
    }

    @Override
    public void onFetchLockBatteryLowWarning(LockController controller, LockStatusPacket statusPacket) {
    }

    /**
     * The tamper and battery warnings arrive with a status packet but through their own callbacks,
     * so each one needs its own override to be handled.
     */
    @Override
    public void onFetchLockTamperWarning(LockController controller, LockStatusPacket statusPacket) {
    }

    @Override
    public void onFetchLockContextPacket(LockController controller, LockContextPacket contextPacket) {
    }

}
