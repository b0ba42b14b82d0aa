/*
 * Drives one Bluetooth lock through the shared client from ClientManager and reports connection,
 * lock state and errors through the BloomLock callbacks. connect either scans with findLock or
 * opens a connection directly. When the status listener sees a connection, a timer queries the
 * open state every 3000 ms, and each answer is sent to the callbacks as UNLOCKED or LOCKED. unlock
 * only acts once connected; otherwise it starts a connection and returns, so it must be called
 * again. Duration, low battery and the open flag are all read from the lock's advertised name, and
 * disconnect removes the listeners, the connection and the timer.
 */
package com.veldelia.brite.lock.top

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.WindowManager
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.activity.SplashActivity
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.utils.logger.Log
import com.sofi.blelocker.library.Code
import com.sofi.blelocker.library.connect.listener.BleConnectStatusListener
import com.sofi.blelocker.library.connect.options.BleConnectOptions
import com.sofi.blelocker.library.model.BleGattProfile
import com.sofi.blelocker.library.protocol.ICloseListener
import com.sofi.blelocker.library.protocol.IConnectResponse
import com.sofi.blelocker.library.protocol.IEmptyResponse
import com.sofi.blelocker.library.protocol.IQueryOpenStateResponse
import com.sofi.blelocker.library.utils.BluetoothLog
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

open class TopLock(macAddress: String, callbacks: BloomLock.LockCallbacks) : BloomLock(macAddress, callbacks) {
    val TAG = "TopLock"
    private var key = "YOUR_LOCK_KEY"
    /**
     * Matches four digits, "R", then three digits, for example "1234R567".
     */
    val TOP_LOCK_DURATION_PATTERN = Pattern.compile("(\\d{4})([R])(\\d{3})")
    /**
     * Same shape with "N" in place of "R", for example "0123N045".
     */
    val TOP_LOCK_BATTERY_LOW_PATTERN = Pattern.compile("(\\d{4})([N])(\\d{3})")

    /**
     * getDuration: parsed from the lock's advertised name.
     */
    open val duration: String
        get() {
            val device = bleDevice
            if (device != null) {
                val lockName = device.bluetoothDevice.name

                // An 18-character name leaves its last eight characters after substring(10).
                // Returns "" with no device, no name yet, another length or no "R" suffix.
                if (lockName?.length == 18) {
                    val duration = lockName.substring(10)
                    if (TOP_LOCK_DURATION_PATTERN.matcher(duration).matches())
                        return duration
                }
            }
            return ""
        }
    var mConnected: Boolean = false

    val isVersion2: Boolean
        get() {
            Log.v("Top Version : " + TripData.getInstance()?.selectedBike?.bike?.lockTypeVersion?.toLowerCase())
            // A null anywhere in the chain falls back to "v1", so only a version equal to "v2"
            // after lowercasing counts as version 2.
            val topVersion = TripData.getInstance()?.selectedBike?.bike?.lockTypeVersion?.toLowerCase() ?: "v1"
            return topVersion == "v2"
        }

    /**
     * A lock that already advertises as open before a rental starts is reported as connected
     * without opening a connection.
     */
    override fun onLockFound(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        if (isLockOpen && !TripData.getInstance().isRentalStarted) {
            callbacks.onLockConnected()
        } else {
            connectDevice()
        }
    }

    override fun isLockType(type: Bike.LockType): Boolean {
        return type == Bike.LockType.TOP
    }

    override fun onScanRecordUpdated(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {

    }

    /**
     * The "== true" check treats a null flag as false, so only a confirmed rental by another user,
     * with no rental started, leads to a scan.
     */
    override fun connect() {
        if (!TripData.getInstance().isRentalStarted &&
                TripData.getInstance().isBikeRentedByAnotherUser == true)
            findLock()
        else
            connectDevice()
    }

    private fun connectDevice() {
        // Every client call below goes through "?.", so a null client does nothing and no callback
        // fires.
        val client = ClientManager.client
        // The listener is registered before connect so that status changes during the attempt
        // reach it.
        client?.registerConnectStatusListener(macAddress, mConnectStatusListener)
        if (isVersion2)
            // Only version 2 locks get close notifications, so version 1 learns of LOCKED only
            // through polling.
            client?.notifyClose(macAddress, mCloseListener)

        val options = BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(20000)
                .setServiceDiscoverRetry(1)
                .setServiceDiscoverTimeout(10000)
                .setEnableNotifyRetry(1)
                .setEnableNotifyTimeout(10000)
                .build()

        client?.connect(macAddress, options, object : IConnectResponse {
            override fun onResponseFail(code: Int) {
                Log.e(TAG, Code.toString(code))
                callbacks.onLockConnectionError(BloomLock.Exceptions.CONNECTION_ERROR)
            }

            override fun onResponseSuccess(profile: BleGattProfile) {
                BluetoothLog.v(String.format("profile:\n%s", profile))
                // onLockConnected runs before mConnected is set here, so isConnected can still
                // return false inside that callback unless the status listener has already set it.
                callbacks.onLockConnected()
                mConnected = true
            }
        })
    }

    override fun disconnect() {
        deInit()
        destroy()
    }

    /**
     * Does nothing; the LOCKED state arrives only through polling or the close notification.
     */
    override fun lock() {
    }

    /**
     * Shares this instance's monitor with getLockState, so an unlock and a poll never run at the
     * same time.
     */
    @Synchronized
    override fun unlock() {
        // When not connected, this only starts a connection and returns without opening the lock.
        if (!isConnected) {
            connectDeviceIfNeeded()
            return
        }
        callbacks.onLockStateChanged(BloomLock.LockCallbacks.LockState.UNLOCKING)
        val client = ClientManager.client
        // The third argument is always true for version 1 and follows the user's beep setting for
        // version 2.
        client?.openLock(macAddress, key, if(!isVersion2) !isVersion2 else App.userData.isTopLockBeepEnabled, object : IEmptyResponse {
            override fun onResponseFail(code: Int) {
                lockState
                Log.e(TAG, Code.toString(code))
                // Failure shows a dialog that cannot be cancelled, using the application context
                // and the TYPE_TOAST window type, and its button restarts the app at
                // SplashActivity with a cleared task; any exception while building or showing it
                // is caught.
                try {
                    val alertDialog = AlertDialog.Builder(App.instance.applicationContext, R.style.BloomAlertDialogStyle)
                            .setTitle(App.instance.getString(R.string.omini_error_heading))
                            .setMessage(App.instance.getString(R.string.omini_error_message))
                            .setPositiveButton(App.instance.getString(R.string.omini_error_btn_text)) { _, _ ->
                                val intent = Intent(App.instance, SplashActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                App.instance.startActivity(intent)
                            }
                            .setCancelable(false)
                            .create()
                    val window = alertDialog.window
                    window?.setType(WindowManager.LayoutParams.TYPE_TOAST)
                    alertDialog.show()
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

            // Success reports nothing here; UNLOCKED comes from a later open-state query.
            override fun onResponseSuccess() {
            }
        })
    }

    @Synchronized
    override fun getLockState(): BloomLock.LockCallbacks.LockState {
        val client = ClientManager.client
        client?.queryOpenState(macAddress, key,object : IQueryOpenStateResponse {
            override fun onResponseSuccess(dateTime: String?, batteryLevel: String?, isOpen: Boolean) {
                if (isOpen) {
                    callbacks.onLockStateChanged(BloomLock.LockCallbacks.LockState.UNLOCKED)
                } else {
                    callbacks.onLockStateChanged(BloomLock.LockCallbacks.LockState.LOCKED)
                }
            }

            override fun onResponseFail(code: Int) {
                // Every failure code is reported as LOCK_NOT_CONNECTED, so while the timer runs a
                // failing query repeats this every 3000 ms.
                callbacks.onLockConnectionError(BloomLock.Exceptions.LOCK_NOT_CONNECTED)
                Log.v("TOPLOCK",code.toString())
            }
        })
        return BloomLock.LockCallbacks.LockState.UNKNOWN
    }

    override fun isConnected() = mConnected

    /**
     * When already connected, this stops any running scan instead of connecting.
     */
    private fun connectDeviceIfNeeded() {
        if (!mConnected)
            connect()
        else
            ClientManager.client?.stopSearch()
    }

    /**
     * Follows the same name rule as duration but needs the "N" suffix; every other case gives
     * false.
     */
    val isBatteryLow: Boolean
        get() {
            val device = bleDevice
            if (device != null) {
                val lockName = device.bluetoothDevice.name

                if (lockName?.length == 18) {
                    val duration = lockName.substring(10)
                    if (TOP_LOCK_BATTERY_LOW_PATTERN.matcher(duration).matches())
                        return true
                }
            }
            return false
        }

    override fun getLockingAnimation(): BloomAnimations = BloomAnimations.TOP_LOCK

    override fun getUnlockedAnimation(): BloomAnimations = BloomAnimations.TOP_UNLOCK

    override fun getLockedAnimation(): BloomAnimations = BloomAnimations.TOP_LOCK

    /**
     * Replaced in startTimer because a cancelled java.util.Timer throws IllegalStateException if
     * asked to schedule again.
     */
    private var statusCheckTask: Timer = Timer()

    private var mConnectStatusListener = object : BleConnectStatusListener() {

        // Any status other than connected reports a disconnect and stops polling; each connected
        // status restarts polling.
        override fun onConnectStatusChanged(mac: String?, status: Int) {
            BluetoothLog.v(String.format(Locale.getDefault(), "DeviceDetailActivity onConnectStatusChanged %d in %s", status, Thread.currentThread().name))
            // 16 is the connected status
            mConnected = status == 16

            if (!mConnected) {
                callbacks.onLockDisconnected()
            }

            if (mConnected) {
                startTimer()
            } else {
                stopTimer()
            }
        }
    }

    private fun stopTimer() {
        statusCheckTask.cancel()
    }

    private fun startTimer() {
        statusCheckTask.cancel()
        statusCheckTask = Timer()
        // The first query runs at once and then every 3000 ms on the timer's own thread, not the
        // caller's.
        statusCheckTask.schedule(object : TimerTask() {
            override fun run() {
                lockState
            }
        }, 0, 3000)
    }

    /**
     * Undoes what connectDevice set up; unnotifyClose runs for version 1 locks too, even though
     * notifyClose was never called for them.
     */
    private fun destroy() {
        val client = ClientManager.client
        client?.unnotifyClose(macAddress, mCloseListener)
        client?.unregisterConnectStatusListener(macAddress, mConnectStatusListener)
        client?.stopSearch()
        client?.disconnect(macAddress)
        statusCheckTask.cancel()
    }

    /**
     * A close notification from the lock is reported as LOCKED.
     */
    private var mCloseListener = ICloseListener {
        BluetoothLog.v(String.format(Locale.getDefault(), "DeviceDetailActivity onNotifyClose"))
        callbacks.onLockStateChanged(BloomLock.LockCallbacks.LockState.LOCKED)
    }

    open val isLockOpen: Boolean
        get() {
            // With no device found yet, the lock is not treated as open.
            val device = bleDevice ?: return false
            val lockName = device.bluetoothDevice.name

            // True unless the name carries an "R" duration suffix. Names of any other length, or no
            // name yet, count as open.
            if (lockName?.length == 18) {
                val duration = lockName.substring(10)
                if (TOP_LOCK_DURATION_PATTERN.matcher(duration).matches())
                    return false
            }
            return true
        }
}
