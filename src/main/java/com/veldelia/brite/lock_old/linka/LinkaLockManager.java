/*
 * Finds a LINKA lock by MAC address over BLE, pairs with it and then locks or unlocks it through
 * the library's LockController, reporting every outcome to a LinkaLockListener. findLinka or
 * findBLE first clears the old state, then reuses or fetches an access token, checks the Bluetooth
 * adapter and starts an LE scan. The scan callback matches the target. In Linka mode it fetches
 * the lock from the server, prepares pairing and, on success, installs the controller in the
 * app-wide App.currentLockController, attaches listeners and connects. lock, unlock, disconnect
 * and the status queries all act on that shared controller, and start a new search when it is
 * absent.
 */
package com.veldelia.brite.lock_old.linka;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.linka.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.b.b;
import com.linka.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.linka.linkaapikit.module.api.LinkaMerchantAPIServiceResponse;
import com.linka.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.linka.linkaapikit.module.api.ResponseCallback;
import com.linka.linkaapikit.module.helpers.BLEHelpers;
import com.linka.linkaapikit.module.model.Linka;
import com.linka.linkaapikit.module.widget.LockController;
import com.veldelia.brite.App;
import com.veldelia.brite.utils.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class LinkaLockManager {
    private Activity context;
    private LinkaLockListener callBack;

    private Handler handler = new Handler();
    private BluetoothAdapter bluetoothAdapter;

    private boolean isConnected;
    /**
     * Working lists updated from advertisements by BLEHelpers.upsertBluetoothLEDeviceList in the
     * scan callback; disconnect clears both, and starting a scan clears linkaList.
     */
    private List<BluetoothLEDevice> devices = new ArrayList<>();

    private List<Linka> linkaList = new ArrayList<>();
    private BluetoothLEDevice bluetoothDevice;
    /**
     * Target address set by findLinka or findBLE and compared in the scan callback;
     * bluetoothDevice is the matched device that pairing later uses.
     */
    private String MACAddress = "";


    /**
     * Keeps the activity for running work on the UI thread and for Bluetooth-enable requests, and
     * the listener that receives results.
     */
    public LinkaLockManager(@NonNull Activity context, @NonNull LinkaLockListener callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    /**
     * Progress steps are only logged. A failed pairing reports through onFailure, while success
     * arrives in successCallback, which swaps in the new controller and starts lock controls. An
     * exception thrown while starting is only printed, and the listener is not called.
     */
    private void tryPreparePairingUp(final BluetoothLEDevice _bluetoothDevice) {
        Log.v("tryPreparePairingUp");
        try {
            LinkaMerchantAPIServiceImpl.tryPreparePairingUp(_bluetoothDevice, new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {
                @Override
                public void progressCallback(boolean isPairingUpFlow, int currentStep) {
                    if (currentStep == 0) {
                        Log.v("Registering access keys");
                    } else if (currentStep == 1) {
                        Log.v("Pairing up lock");
                    }
                }
                @Override
                public void callback(Linka linka, boolean isPairedUp, boolean doRetry,
                                     int errorCode) {
                    if (!isPairedUp) {
                        Log.v("Error: " + errorCode);
                        callBack.onFailure("pairing failed");
                    } else {
                        Log.v("Successfully paired up the lock");
                    }
                }
                @Override
                public void successCallback(LockController lockController) {
                    if (App.currentLockController != null) {
                        // release the previous controller before replacing it
                        App.currentLockController.deinitialize();
                        App.currentLockController = null;
                    }
                    // The shared controller that lock, unlock, disconnect, isConnected and
                    // isLinkaLocked all read.
                    App.currentLockController = lockController;
                    Log.v("Pairing success");
                    initiateLockControls();
                    Log.v("initiating lock controls");

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////LinkA FW Functions/////////////////
    private void initiateLockControls() {
        //Listeners
        App.currentLockController.setOnRefreshListener(null);
        // The old listeners are cleared and this manager's are attached before initialize and
        // doConnectDevice, so connection and status events from this connect reach this instance.
        App.currentLockController.setConnectionManager(null);
        App.currentLockController.setCommunicationManager(null);

        App.currentLockController.setOnRefreshListener(refreshListener);
        App.currentLockController.setConnectionManager(connectionManager);
        App.currentLockController.setCommunicationManager(communicationManager);

        // Initialize
        App.currentLockController.initialize();

        // Connect
        App.currentLockController.doConnectDevice();

    }

    /**
     * Any server response continues to pairing and uses the bluetoothDevice field, which the scan
     * callback assigns right after starting this fetch, rather than the linka argument. An error
     * reports "Pairing Failure".
     */
    private void tryFetchLinkaFromServer(Linka linka) {
        LinkaMerchantAPIServiceImpl.fetch_lock(linka, new ResponseCallback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Response<LinkaMerchantlockAPIServiceResponse> result) {
                Log.v("Fetch linka from server - success");
                stopScanning();
                tryPreparePairingUp(bluetoothDevice);
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.v("Fetch linka from server - Failure");
                callBack.onFailure("Pairing Failure");
            }
        });
    }

    /**
     * Behaviour depends on isScanningForLinka. In address mode (findBLE), advertisements from
     * other addresses are dropped, and a matching address (case-insensitive) reports
     * onLockConnected and stops the scan. The method does not return there, so that device also
     * goes through the Linka lookup below. In Linka mode every advertisement goes to the lookup.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Log.v("Discovery RSSI : " + rssi);
                    Log.v("Discovery Address : " + device.getAddress());
                    Log.v("UUIDs : " + Arrays.toString(device.getUuids()));
                    if (!isScanningForLinka) {
                        if (!device.getAddress().equalsIgnoreCase(MACAddress)) {
                            return;
                        } else {
                            callBack.onLockConnected();
                            stopScan();
                        }

                    }

                    // The list updates run on the UI thread through the activity. A null result
                    // (not a Linka) empties both lists and drops earlier entries. A Linka whose
                    // MAC equals the target, compared case-sensitively here, starts the server
                    // fetch, builds the BLE device for pairing and stops the scan.
                    context.runOnUiThread(() -> {
                        Linka linka = BLEHelpers.upsertBluetoothLEDeviceList(
                                devices, linkaList, device, rssi, scanRecord);
                        if (linka == null) {
                            Log.v("Discovery : not linka");
                            devices.clear();
                            linkaList.clear();
                        }
                        if (linka != null)
                            Log.v("Discovery MAC Address: " + linka.getMACAddress());
                        if (linka != null && linka.getMACAddress().equals(MACAddress)) {
                            tryFetchLinkaFromServer(linka);
                            bluetoothDevice = BLEHelpers.makeBluetoothLEDevice(device, rssi, scanRecord, true);
                            stopScanning();
                        }
                    });

                }
            };
    //Listeners
    LockController.OnRefreshListener refreshListener = new LockController.OnRefreshListener() {

        @Override
        public void onRefresh(LockController controller) {
        }

        @Override
        public void onRefreshSettings(LockController controller) {
        }
    };

    /**
     * onConnect stops scanning and reports the lock as connected; a lost connection reports "Lock
     * disconnected" through onFailure.
     */
    LockController.LinkaBLEConnectionManager connectionManager = new LockController.LinkaBLEConnectionManager() {
        @Override
        public void onConnect(LockController controller) {
            LinkaLockManager.this.stopScan();
            Log.v("on Connect");
            isConnected = controller.getLinka().isConnected;
            callBack.onLockConnected();

        }

        @Override
        public void onLostConnection(LockController controller) {

            Log.v("on lost connection");
            isConnected = false;
            callBack.onFailure("Lock disconnected");
        }

        @Override
        public void onReadRSSI(LockController controller, int rssi) {
        }

        @Override
        public void onSettled(LockController controller) {
        }
    };
    /**
     * Only lock status packets are forwarded, as the state from GetLockState; the other packets
     * and warnings are ignored.
     */
    LockController.LinkaBLECommunicationManager communicationManager = new LockController.LinkaBLECommunicationManager() {
        @Override
        public void onFetchLockStatusPacket(LockController controller, LockStatusPacket statusPacket) {
            Log.v(statusPacket.GetLockState() + " : view_list_item_plan_new : " + (int) statusPacket.mTransitionReason);
            callBack.onLockStatusUpdate(statusPacket.GetLockState());

        }

        @Override
        public void onFetchLockInfoPacket(LockController controller, LockInfoPacket infoPacket) {
        }

        @Override
        public void onFetchLockSettingsPacket(LockController controller, LockSettingPacket settingsPacket) {
        }

        @Override
        public void onFetchLockContextPacket(LockController controller, LockContextPacket contextPacket) {
        }

        @Override
        public void onFetchLockTamperWarning(LockController lockController, LockStatusPacket packet) {
        }

        @Override
        public void onFetchLockBatteryLowWarning(LockController externController, LockStatusPacket packet) {
        }

        @Override
        public void onFetchLockBatteryCriticallyLowWarning(LockController lockController, LockStatusPacket packet) {
        }
    };

    /**
     * Reuses a non-empty cached token and otherwise requests one; both paths then take the same
     * step. That step gets a BLE adapter; if Bluetooth is off it asks the user to enable it
     * (request code 1) without starting a scan, and otherwise it starts the LE scan. A null
     * adapter ends the flow without calling the listener.
     */
    private void fetchAccessToken() {
        Log.v("Fetching Access Token...");
        if (LinkaMerchantAPIServiceImpl.getAccessToken() != null && LinkaMerchantAPIServiceImpl.getAccessToken().length() > 0) {
            // access token already available, scan for the device
            bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(context);
            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    context.startActivityForResult(enableBtIntent, 1);
                } else {
                    scanLeDevice(true);
                }
            }
            return;
        }

        LinkaMerchantAPIServiceImpl.fetch_access_token(new ResponseCallback<LinkaMerchantAPIServiceResponse>() {


            @Override
            public void onResponse(Response<LinkaMerchantAPIServiceResponse> result) {
                // A response that fails check reports the body's status code and message when a
                // body exists, and otherwise a generic token failure.
                if (LinkaMerchantAPIServiceImpl.check(result, false, null)) {
                    Log.v("Obtain Access Token Success");


                    // access token obtained, scan for the device
                    bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(context);
                    // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
                    // fire an intent to display a dialog asking the user to grant permission to enable it.
                    if (bluetoothAdapter != null) {
                        if (!bluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            context.startActivityForResult(enableBtIntent, 1);
                        } else {
                            scanLeDevice(true);
                        }
                    }
                } else {
                    if (result.body() != null) {
                        callBack.onFailure(String.format(Locale.getDefault(), "Error: %d %s", result.body().statusCode, result.body().message));
                        Log.v("Error: " + result.body().statusCode + " " + result.body().message);
                    } else {
                        Log.v("No response from server");
                        callBack.onFailure("Obtain Access token failure");

                    }
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                callBack.onFailure("Obtain Access token failure");
            }
        });
    }

    /**
     * true starts the LE scan unless the adapter reports it is already discovering, emptying
     * linkaList first; false stops the scan started with the same callback. Nothing happens until
     * fetchAccessToken has set bluetoothAdapter.
     */
    private void scanLeDevice(final boolean enable) {
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            // Skip if discovery is already running
            if (bluetoothAdapter.isDiscovering()) {
                return;
            }
            if (linkaList != null) {
                linkaList.clear();
            }
            bluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public void stopScan() {
        stopScanning();
    }

    private void startScanning() {
        fetchAccessToken();
    }

    /**
     * true for findLinka, which matches through the Linka lookup and pairs; false for findBLE,
     * which matches by raw address; read by the scan callback.
     */
    boolean isScanningForLinka = true;

    /**
     * Drops any current controller and scan, records the target and starts the token-then-scan
     * flow. Results arrive later through the listener.
     */
    public void findLinka(String macAddress) {
        disconnect();
        stopScan();
        isScanningForLinka = true;
        MACAddress = macAddress;
        startScanning();
    }

    private void stopScanning() {
        scanLeDevice(false);
    }

    /**
     * With no controller, a full search starts and the unlock is not sent by this call. When
     * connected, doUnlock runs only if the lock is locked and not already unlocking; a library
     * exception disconnects and reports "error from linka". When not connected, the lock only
     * reconnects, so a later call is needed to unlock.
     */
    public void unlock(String macAddress) {
        if (App.currentLockController == null) {
            disconnect();
            findLinka(macAddress);

        } else if (App.currentLockController.getLinka().isConnected) {
            try {
                if (App.currentLockController.getLinka().isLocked && !App.currentLockController.getLinka().isUnlocking) {

                    // Unlock
                    App.currentLockController.doUnlock();
                }
            } catch (Exception e) {
                e.printStackTrace();
                disconnect();
                callBack.onFailure("error from linka");
            }

        } else {
            // reconnect
            App.currentLockController.doConnectDevice();
        }

    }

    /**
     * Mirrors unlock: doLock runs only when the controller is connected, unlocked and not already
     * locking.
     */
    public void lock(String macAddress) {
        if (App.currentLockController == null) {
            disconnect();
            findLinka(macAddress);
        } else if (App.currentLockController.getLinka().isConnected) {

            if (App.currentLockController.getLinka().isUnlocked() && !App.currentLockController.getLinka().isLocking) {
                // Lock
                App.currentLockController.doLock();
            }

        } else {
            // reconnect
            App.currentLockController.doConnectDevice();

        }
    }

    /**
     * Stops scanning, deinitializes the controller and disconnects it if it is still connected. It
     * then clears the shared controller and the local target state, so the next lock or unlock
     * starts a fresh search.
     */
    public void disconnect() {
        stopScanning();
        //disconnect and deinit
        if (App.currentLockController != null) {
            App.currentLockController.deinitialize();
            if (App.currentLockController.getLinka().isConnected) {
                App.currentLockController.doDisconnectDevice();
            }
        }
        App.currentLockController = null;
        devices.clear();
        linkaList.clear();
        MACAddress = "";
        bluetoothDevice = null;
    }

    /**
     * True only when a controller exists and reports locked, with no lock or unlock in progress.
     */
    public boolean isLinkaLocked() {
        if (App.currentLockController == null) {
            return false;
        } else
            return App.currentLockController.getLinka().isLocked && !App.currentLockController.getLinka().isLocking && !App.currentLockController.getLinka().isUnlocking;
    }

    /**
     * Reads the library's connection flag, not this class's isConnected field.
     */
    public boolean isConnected() {
        if (App.currentLockController == null) {
            return false;
        }
        return App.currentLockController.getLinka().isConnected;
    }

    /**
     * Like findLinka but in raw address mode: the scan callback reports onLockConnected as soon as
     * an advertisement from macAddress is seen.
     */
    public void findBLE(String macAddress) {

        disconnect();
        stopScan();
        isScanningForLinka = false;
        MACAddress = macAddress;
        startScanning();

    }

    /**
     * onLockConnected fires both on a raw address match in findBLE mode and when the controller
     * connects; onFailure carries a short reason string.
     */
    public interface LinkaLockListener {
        void onFailure(String reason);

        void onLockConnected();

        void onLockStatusUpdate(b lockStatus);
    }

}
