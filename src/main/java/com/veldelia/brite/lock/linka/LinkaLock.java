/*
 * Drives a LINKA Bluetooth lock behind the BloomLock interface. A first connect fetches a merchant
 * access token and, on success, calls findLock; onLockFound then hands the scanned device to the
 * SDK for pairing. Pairing success supplies the LockController, and the connection and
 * communication managers are attached to it before it connects. onSettled marks the lock connected
 * and reports it, and status packets are turned into LockState callbacks. lock, unlock and connect
 * all branch on whether the controller exists and is connected; the shared isConnected and
 * isGettingAccessToken flags carry state across these asynchronous callbacks.
 */
package com.veldelia.brite.lock.linka;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.linka.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.linka.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.linka.linkaapikit.module.api.LinkaMerchantAPIServiceResponse;
import com.linka.linkaapikit.module.api.ResponseCallback;
import com.linka.linkaapikit.module.helpers.BLEHelpers;
import com.linka.linkaapikit.module.model.Linka;
import com.linka.linkaapikit.module.widget.LockController;
import com.veldelia.brite.api.bike.Bike;
import com.veldelia.brite.constant.BloomAnimations;
import com.veldelia.brite.lock.BloomLock;
import com.veldelia.brite.utils.logger.Log;

import java.util.Locale;

import retrofit2.Response;

public class LinkaLock extends BloomLock {

    /**
     * Set only in initiateLockControls. While it is null, connect takes the token path and lock
     * and unlock rescan.
     */
    private LockController linkaLockController;
    private BluetoothLEDevice bluetoothDevice;
    /**
     * Set true in onSettled and false in onLostConnection. isConnected() also requires the
     * controller's own connected flag.
     */
    boolean isConnected = false;
    /**
     * Keeps connect from starting a second token request while one is pending. Both the response
     * and error paths clear it.
     */
    boolean isGettingAccessToken = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so the
     * timeout runs on that thread.
     */
    Handler connectingHandler = new Handler();
    /**
     * Fires 30 seconds after a reconnect attempt unless onSettled removes it first.
     */
    Runnable runnableStopConnecting = () -> {
        if (callbacks != null) {
            callbacks.onLockConnectionError(Exceptions.CONNECTION_TIMEOUT);
        }
    };

    public LinkaLock(String hardwareId, LockCallbacks callbacks) throws RepublicException {
        super(hardwareId, callbacks);
    }

    @Override
    protected void onLockFound(BluetoothDevice bluetoothDevice, int rssi, byte[] record) {
        // Pairing starts as soon as the lock is found. The last argument is passed to the SDK as
        // given.
        this.bluetoothDevice = BLEHelpers.makeBluetoothLEDevice(bluetoothDevice, rssi, record, true);
        tryPreparePairingUp();
    }

    @Override
    protected void onScanRecordUpdated(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
    }

    @Override
    public void connect() {
        // No controller means pairing has never completed, so the flow starts from the access
        // token. A controller that is not connected is reconnected. An already connected lock is
        // left alone.
        if (linkaLockController == null) {
            if (!isGettingAccessToken) {
                fetchAccessToken();
            }
        } else if (!isConnected()) {
            // disconnect() detached the managers, so they are attached again before connecting
            initiateLockControls(linkaLockController);
            // Removing the pending timeout first means repeated calls leave only one, restarting
            // the 30000 ms window.
            connectingHandler.removeCallbacks(runnableStopConnecting);
            connectingHandler.postDelayed(runnableStopConnecting, 30000);
        }
    }

    @Override
    public void disconnect() {
        deInit();
        // The managers are detached last, so later SDK events no longer reach this object. The
        // controller reference is kept, so the next connect reconnects instead of pairing again.
        if (linkaLockController != null) {
            linkaLockController.deinitialize();
            linkaLockController.doDisconnectDevice();
            linkaLockController.doDeleteAllBonds();
            linkaLockController.setCommunicationManager(null);
            linkaLockController.setConnectionManager(null);
            linkaLockController.setOnRefreshListener(null);
        }
    }

    @Override
    public LockCallbacks.LockState getLockState() {
        // The flags are checked in a fixed order and the first true one wins. For example,
        // isLocked and isUnlocking both true gives LOCKED.
        if (linkaLockController == null) {
            return LockCallbacks.LockState.DISCONNECTED;
        }
        if (this.isConnected()) {
            if (linkaLockController.getLinka().isLocked) return LockCallbacks.LockState.LOCKED;
            if (linkaLockController.getLinka().isUnlocked)
                return LockCallbacks.LockState.UNLOCKED;
            if (linkaLockController.getLinka().isUnlocking)
                return LockCallbacks.LockState.UNLOCKING;
            if (linkaLockController.getLinka().isLocking) return LockCallbacks.LockState.LOCKING;
            return LockCallbacks.LockState.UNKNOWN;
        }
        return LockCallbacks.LockState.DISCONNECTED;
    }

    @Override
    public void lock() {
        // No controller means nothing is paired yet, so the state is reset and a new scan leads
        // back through onLockFound to pairing.
        if (linkaLockController == null) {
            disconnect();
            findLock();
        } else if (isConnected()) {
            // Sends only from the unlocked state with no lock in progress, so a second call while
            // locking sends nothing. The command goes out 500 ms later, and its result is only
            // logged.
            if (linkaLockController.getLinka().isUnlocked() && !linkaLockController.getLinka().isLocking) {
                new Handler().postDelayed(() ->
                        Log.v("Linka Lock Unlock response" + linkaLockController.doLock()), 500);
            }
        } else {
            this.connect();
        }
    }

    @Override
    public boolean isConnected() {
        // Both the SDK's flag and the local flag set by onSettled must hold.
        return linkaLockController != null && linkaLockController.getLinka().isConnected && isConnected;
    }

    @Override
    public void unlock() {
        if (linkaLockController == null) {
            disconnect();
            findLock();
        } else if (isConnected()) {
            // Any exception while reading the lock state tears the connection down and reports a
            // connection error.
            try {
                if (linkaLockController.getLinka().isLocked && !linkaLockController.getLinka().isUnlocking) {
                    new Handler().postDelayed(() ->
                            Log.v("Linka Lock Unlock response" + linkaLockController.doUnlock()), 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.disconnect();
                callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
            }
        } else {
            this.connect();
        }
    }

    @Override
    public BloomAnimations getUnlockingAnimation() {
        return BloomAnimations.LINKA_UNLOCKING;
    }
    @Override
    public BloomAnimations getLockingAnimation() {
        return BloomAnimations.LINKA_LOCKING;
    }
    @Override
    public BloomAnimations getUnlockedAnimation() {
        return BloomAnimations.DEFAULT;
    }
    @Override
    public BloomAnimations getLockedAnimation() {
        return BloomAnimations.DEFAULT;
    }

    @Override
    public boolean isLockType(Bike.LockType lockType) {
        return lockType == Bike.LockType.LINKA;
    }

    private void fetchAccessToken() {
        Log.v("Fetching Access Token...");
        this.isGettingAccessToken = true;
        LinkaMerchantAPIServiceImpl.fetch_access_token(new ResponseCallback<LinkaMerchantAPIServiceResponse>() {
            @Override
            public void onResponse(Response<LinkaMerchantAPIServiceResponse> response) {
                // Cleared before the result is checked, so a later connect can retry whatever the
                // outcome.
                isGettingAccessToken = false;
                //Check access token
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    findLock();
                } else {
                    if (response.body() != null) {
                        Log.v(String.format(Locale.getDefault(), "Error: %d %s", response.body().statusCode, response.body().message));
                        Log.v("Error: " + response.body().statusCode + " " + response.body().message);
                        callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
                    } else {
                        Log.v("No response from server");
                        callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorBody) {
                callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
                isGettingAccessToken = false;
            }
        });
    }

    private void tryPreparePairingUp() {
        Log.v("tryPreparePairingUp");
        try {
            // The SDK registers access keys and pairs, reporting through linkaAPICallBacks.
            // Exceptions thrown at once are reported as connection errors.
            LinkaMerchantAPIServiceImpl.tryPreparePairingUp(bluetoothDevice, linkaAPICallBacks);
        } catch (Exception e) {
            e.printStackTrace();
            callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
        }
    }

    private LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks linkaAPICallBacks = new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {
        @Override
        public void progressCallback(boolean isPairingUpFlow, int currentStep) {
            // Steps 0 and 1 are only logged. Other step numbers produce nothing.
            if (currentStep == 0) {
                Log.v("Registering access keys");
            } else if (currentStep == 1) {
                Log.v("Pairing up lock");
            }
        }

        @Override
        public void callback(Linka LinkaJson, boolean success, boolean doRetry, int errorCode) {
            // Only failures act here, and doRetry is ignored. The controller for a successful
            // pairing arrives through successCallback.
            if (!success) {
                Log.v("Error: " + errorCode);
                callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
            }
        }

        @Override
        public void successCallback(LockController lockController) {
            Log.v("Pairing success");
            initiateLockControls(lockController);
            Log.v("initiating lock controls");
        }
    };

    private void initiateLockControls(LockController lockController) {
        // Both the pairing path and the reconnect path in connect come through here. The managers
        // are attached before initialize and doConnectDevice.
        linkaLockController = lockController;
        linkaLockController.setConnectionManager(connectionManager);
        linkaLockController.setCommunicationManager(communicationManager);
        linkaLockController.initialize();
        linkaLockController.doConnectDevice();
    }

    private LockController.LinkaBLEConnectionManager connectionManager = new LinkaConnectionManager() {
        @Override
        public void onConnect(LockController lockController) {
            Log.v("on Connect");
        }

        @Override
        public void onSettled(LockController lockController) {
            // Settling, not onConnect, counts as connected. The timeout is cancelled, and
            // onLockConnected is posted 10 ms later.
            isConnected = true;
            connectingHandler.removeCallbacks(runnableStopConnecting);
            new Handler().postDelayed(() -> callbacks.onLockConnected(), 10);
        }

        @Override
        public void onLostConnection(LockController lockController) {
            callbacks.onLockDisconnected();
            Log.v("on lost connection");
            isConnected = false;
        }
    };

    private LockController.LinkaBLECommunicationManager communicationManager = new LinkaCommunicationManager() {

        @Override
        public void onFetchLockStatusPacket(LockController controller, LockStatusPacket statusPacket) {
            // The state is matched by its case-sensitive string form. Any name other than these
            // four produces no callback.
            switch (statusPacket.GetLockState().toString()) {
                case "Unlocking":
                    callbacks.onLockStateChanged(LockCallbacks.LockState.UNLOCKING);
                    break;
                case "Unlocked":
                    callbacks.onLockStateChanged(LockCallbacks.LockState.UNLOCKED);
                    break;
                case "Locking":
                    callbacks.onLockStateChanged(LockCallbacks.LockState.LOCKING);
                    break;
                case "Locked":
                    callbacks.onLockStateChanged(LockCallbacks.LockState.LOCKED);
                    break;
            }
        }
    };
}
