// Stand-in for the LINKA API kit's LockController (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.widget;

import android.os.Handler;
import android.os.Looper;

import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.b.b;
import com.linka.linkaapikit.module.model.Linka;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives one paired lock, standing in for the lock itself: it connects, unlocks a shut lock and
 * locks an open one, passing through Unlocking / Locking, and reports every state as a status
 * packet. Callbacks are posted to the main looper.
 */
public class LockController {

    public interface LinkaBLEConnectionManager {
        void onConnect(LockController controller);

        void onSettled(LockController controller);

        void onLostConnection(LockController controller);

        void onReadRSSI(LockController controller, int rssi);
    }

    public interface LinkaBLECommunicationManager {
        void onFetchLockInfoPacket(LockController controller, LockInfoPacket packet);

        void onFetchLockStatusPacket(LockController controller, LockStatusPacket packet);

        void onFetchLockSettingsPacket(LockController controller, LockSettingPacket packet);

        void onFetchLockContextPacket(LockController controller, LockContextPacket packet);

        void onFetchLockTamperWarning(LockController controller, LockStatusPacket packet);

        void onFetchLockBatteryLowWarning(LockController controller, LockStatusPacket packet);

        void onFetchLockBatteryCriticallyLowWarning(LockController controller, LockStatusPacket packet);
    }

    public interface OnRefreshListener {
        void onRefresh(LockController controller);

        void onRefreshSettings(LockController controller);
    }

    /** The controller that last paired with each lock, by address. */
    private static final Map<String, LockController> paired = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Linka linka;
    private LinkaBLEConnectionManager connectionManager;
    private LinkaBLECommunicationManager communicationManager;
    private OnRefreshListener refreshListener;

    public LockController(Linka linka) {
        this.linka = linka;
        paired.put(linka.getMACAddress(), this);
    }

    /** The rider shuts the lock at this address by hand: an open, connected lock locks and reports it. */
    public static void shutByHand(String macAddress) {
        LockController controller = paired.get(macAddress);
        if (controller != null) controller.doLock();
    }

    public Linka getLinka() {
        return linka;
    }

    public void setConnectionManager(LinkaBLEConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setCommunicationManager(LinkaBLECommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /** The stand-in lock needs no set-up or release. */
    public void initialize() {
    }

    public void deinitialize() {
    }

    /** The stand-in keeps no bonds. */
    public void doDeleteAllBonds() {
    }

    public void doConnectDevice() {
        linka.isConnected = true;
        main.post(() -> {
            if (connectionManager == null) return;
            connectionManager.onConnect(this);
            connectionManager.onSettled(this);
        });
    }

    public void doDisconnectDevice() {
        if (!linka.isConnected) return;
        linka.isConnected = false;
        main.post(() -> {
            if (connectionManager != null) connectionManager.onLostConnection(this);
        });
    }

    /** True when the command was taken: the lock is connected and shut. */
    public boolean doUnlock() {
        if (!linka.isConnected || !linka.isLocked) return false;
        move(b.UNLOCKING, b.UNLOCKED);
        return true;
    }

    /** True when the command was taken: the lock is connected and open. */
    public boolean doLock() {
        if (!linka.isConnected || !linka.isUnlocked) return false;
        move(b.LOCKING, b.LOCKED);
        return true;
    }

    private void move(b during, b end) {
        setState(during);
        main.post(() -> report(during));
        main.post(() -> {
            setState(end);
            report(end);
        });
    }

    private void setState(b state) {
        linka.isUnlocking = state == b.UNLOCKING;
        linka.isUnlocked = state == b.UNLOCKED;
        linka.isLocking = state == b.LOCKING;
        linka.isLocked = state == b.LOCKED;
    }

    private void report(b state) {
        if (communicationManager != null) communicationManager.onFetchLockStatusPacket(this, new LockStatusPacket(state));
        if (refreshListener != null) refreshListener.onRefresh(this);
    }
}
