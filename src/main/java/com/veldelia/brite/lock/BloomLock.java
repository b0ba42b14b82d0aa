/*
 * Base class for a Bluetooth lock identified by MAC address: it scans for that address with
 * RxAndroidBle, hands the matching device to the subclass, and reports failures through
 * LockCallbacks. A subclass calls findLock() to start scanning, receives onLockFound() once the
 * address appears, and implements connect, lock, unlock and state queries itself; deInit() stops a
 * scan that is still running. The nested enums supply lock states, animation file names and error
 * types whose readable text comes from string resources.
 */
package com.veldelia.brite.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.bike.Bike;
import com.veldelia.brite.constant.BloomAnimations;
import com.veldelia.brite.utils.logger.Log;

import org.jetbrains.annotations.Contract;

import rx.Observable;
import rx.Subscription;

public abstract class BloomLock {

    /**
     * Address to match during the scan; it is compared ignoring case, so upper- and lower-case hex
     * digits both match.
     */
    private String macAddress;
    protected RxBleClient rxBleClient;
    protected LockCallbacks callbacks;
    /**
     * Live scan, kept so findLock() can refuse to start a second one and so the scan can be
     * stopped after a match or in deInit().
     */
    private Subscription scanSubscription;
    /**
     * Set only when the scan finds the matching address; null until then.
     */
    protected RxBleDevice bleDevice;
    private long SEARCH_TIMEOUT = 30;

    public BloomLock(@NonNull String macAddress, @NonNull LockCallbacks callbacks) throws RepublicException {
        this.callbacks = callbacks;
        this.macAddress = macAddress;
        // Creates the BLE client before any scan; findLock() relies on rxBleClient being set.
        initBLE();
    }

    private boolean isMacAddressValid(String macAddress) {
        return macAddress.matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$");
    }

    public String getMacAddress() {
        return macAddress;
    }

    protected void initBLE() {
        rxBleClient = RxBleClient.create(App.getInstance());
    }

    protected void findLock() {
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            // already scanning; we should not scan again
            return;
        }
        // If Bluetooth is on, scan now; otherwise the user has just been asked to enable it, so
        // wait for the adapter to become READY and scan then.
        Observable<ScanResult> scanObservable = enableBTIfNotEnabled() ? getScanningObservable() : getBluetoothStateListenerObservable();
        // Every scan result and error comes back through this subscription, which is stored so
        // later calls can see that a scan is running.
        scanSubscription = scanObservable.subscribe(this::onSearchResult, this::onSearchError);
    }

    private void onSearchResult(ScanResult scanResult) {
        Log.v("found : " + scanResult.getBleDevice().getMacAddress());
        // Results from other devices are ignored; only the configured address ends the search.
        if (scanResult.getBleDevice().getMacAddress().equalsIgnoreCase(macAddress)) {
            bleDevice = scanResult.getBleDevice();
            // The raw advertisement bytes go to the subclass along with signal strength, and
            // onLockFound() runs before the scan is stopped.
            onLockFound(scanResult.getBleDevice().getBluetoothDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());

            // Stopping after the first match means onLockFound() fires once per findLock() call.
            if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
                scanSubscription.unsubscribe();
            }
        }
    }

    /**
     * Each byte becomes two lower-case hex digits, so the result is twice the array length; e.g.
     * {0x0A, (byte) 0xFF} gives "0aff" because %02x formats a negative byte as its unsigned value,
     * and an empty array gives an empty string.
     */
    protected String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }



    protected abstract void onScanRecordUpdated(BluetoothDevice device, int rssi, byte[] bytes);

    /**
     * Does nothing when no scan is active, so it can be called more than once.
     */
    protected void deInit() {
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            scanSubscription.unsubscribe();
        }
    }

    protected abstract void onLockFound(BluetoothDevice device, int rssi, byte[] bytes);

    /**
     * Any scan failure, whatever its cause, reaches the callback as CONNECTION_ERROR.
     */
    private void onSearchError(Throwable throwable) {
        callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
    }

    private Observable<ScanResult> getScanningObservable() {
        // Low-latency mode with all-matches callbacks reports every advertisement quickly, at a
        // higher battery cost.
        return rxBleClient.scanBleDevices(
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build()
        );
    }

    private Observable<ScanResult> getBluetoothStateListenerObservable() {
        return rxBleClient.observeStateChanges()
                .switchMap(state -> {
                    switch (state) {
                        case READY:
                            return getScanningObservable();
                        default:
                            return Observable.empty();
                    }
                });
    }

    /**
     * The four animation getters return DEFAULT here; subclasses override the ones their lock
     * uses.
     */
    public BloomAnimations getUnlockingAnimation() {
        return BloomAnimations.DEFAULT;
    }

    public BloomAnimations getLockingAnimation() {
        return BloomAnimations.DEFAULT;
    }

    public BloomAnimations getUnlockedAnimation() {
        return BloomAnimations.DEFAULT;
    }

    public BloomAnimations getLockedAnimation() {
        return BloomAnimations.DEFAULT;
    }

    public abstract boolean isLockType(Bike.LockType type);

    public abstract void connect();

    public abstract void disconnect();

    public abstract void lock();

    public abstract void unlock();

    public abstract LockCallbacks.LockState getLockState();

    public abstract boolean isConnected();

    /**
     * Returns true when Bluetooth is already on; otherwise opens the system enable prompt and
     * returns false without waiting for the user's answer.
     */
    public boolean enableBTIfNotEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // NEW_TASK is required because the prompt is started from the application context
            // rather than from an activity.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(enableBtIntent);
            return false;
        }
        return true;

    }

    /**
     * Replaces the callbacks given to the constructor; later events go only to the new listener.
     */
    public void setBloomLockListener(@NonNull LockCallbacks listener) {
        callbacks = listener;
    }

    public interface LockCallbacks {

        void onLockConnectionError(Exceptions lockException);

        void onLockConnected();

        void onLockStateChanged(LockState lockState);

        void onLockDisconnected();

        enum LockState {
            DISCONNECTED, LOCKED, UNLOCKED, PIN_INSERTED, BUTTON_PRESSED, UNLOCKING, LOCKING, CONNECTING, UNKNOWN, DISCONNECTING
        }
    }


    /**
     * Animation file names per lock model; getName() returns the file name passed to each
     * constant.
     */
    public enum LockAnimations {
        REPUBLIC_UNLOCKED("republic_unlocked.json"),
        REPUBLIC_LOCKED("republic_locked.json"),
        REPUBLIC_CABLE_UNLOCKED("republic_cable_unlocked.json"),
        REPUBLIC_CABLE_LOCKED("republic_cable_locked.json"),
        LINKA_UNLOCKING("linka_unlocking.json"),
        LINKA_LOCKING("linka_locking.json"),
        DEFAULT("Fetching.json");

        private LockAnimations(String name) {
            this.name = name;
        }

        String name;

        public String getName() {
            return name;
        }
    }

    public enum Exceptions {
        /**
         * Messages are read from string resources when the enum class first loads, so
         * App.getInstance() must already return the application at that point.
         */
        SEARCH_TIMEOUT(App.getInstance().getString(R.string.exception_search_timeout)),
        CONNECTION_TIMEOUT(App.getInstance().getString(R.string.exception_connection_timeout)),
        CONNECTION_ERROR(App.getInstance().getString(R.string.exception_connection_error)),
        INVALID_MAC(App.getInstance().getString(R.string.exception_invalid_mac)),
        LOCK_NOT_CONNECTED(App.getInstance().getString(R.string.exception_lock_not_connected));

        Exceptions(String name) {
            this.name = name;
        }

        String name = "";

        @Contract(pure = true)
        public String getReadableError() {
            return name;
        }
    }

    public class RepublicException extends Exception {
        Exceptions exception;

        /**
         * The exception message is the constant's name, such as CONNECTION_ERROR, not its readable
         * text; as an inner class it can only be created through a BloomLock instance.
         */
        public RepublicException(Exceptions type) {
            super(type.name());
            this.exception = type;
        }
    }
}
