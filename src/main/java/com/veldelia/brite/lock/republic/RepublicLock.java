/*
 * Drives a Republic-type Bluetooth lock through RxAndroidBle and the rental API. When the base
 * class finds the lock, onLockFound keeps a Base64 code cut from its scan record and opens a
 * connection. On a connected lock, unlock reads the button characteristic. Because
 * LOCK_CONNECT_REASON asks for an unlock, unlockRequest then sends that code to the server, and
 * the returned hex code is written to the second characteristic two seconds later. Results reach
 * the caller only through the LockCallbacks methods, so getLockState returns UNKNOWN at once and
 * the real state comes later. The pin reading from the last button read picks the unlock option
 * and the dock or cable animations.
 */
package com.veldelia.brite.lock.republic;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.polidea.rxandroidble.RxBleConnection;
import com.veldelia.brite.App;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.bike.Bike;
import com.veldelia.brite.api.rental.republic.RequestUnlockCode;
import com.veldelia.brite.api.rental.republic.UnlockCodeResult;
import com.veldelia.brite.constant.BloomAnimations;
import com.veldelia.brite.constant.TripData;
import com.veldelia.brite.lock.BloomLock;
import com.veldelia.brite.lock.BloomLock.LockCallbacks.LockState;
import com.veldelia.brite.utils.StringUtils;
import com.veldelia.brite.utils.logger.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscription;
import rx.subjects.PublishSubject;

public class RepublicLock extends BloomLock {

  /**
   * Read by checkBTNState; its first byte tells whether the pin sits in the lock.
   */
  private static final UUID buttonCharacteristic =
      new UUID(47283294965760L, -9223371485494954757L);
  /**
   * fireSolenoid writes the server's unlock code here, as bytes decoded from hex.
   */
  private static final UUID aesWriteCharacteristic =
      new UUID(47287589933056L, -9223371485494954757L);
  Subscription subscription;
  /**
   * Set once establishConnection emits; checkBTNState and fireSolenoid go through it.
   */
  RxBleConnection connection;
  Subscription readSubscription;
  /**
   * Base64 code from the latest scan record, refreshed on every scan update; it is sent as
   * preLockCode and returned by getUnlockCode.
   */
  String duration;
  private final int LOCK_CONNECT_REASON_UNLOCK = 1;
  private final int LOCK_CONNECT_REASON_NONE = -1;
  /**
   * Created on the constructing thread's looper; the 2 s and 3 s delays of the unlock path run on
   * it.
   */
  Handler handler = new Handler();
  /**
   * Decides what checkBTNState does with its reading: unlock sets UNLOCK so the reading leads to a
   * code request, while getLockState and lock reset it to NONE so the reading is only reported as
   * a state.
   */
  private int LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_NONE;
  /**
   * Taken as true until the first button read, and set false after a successful unlock write.
   */
  private boolean isRepublicLockPinInserted = true;
  private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();
  private Subscription unlockSubscription;
  Call<UnlockCodeResult> unlockCall;
  /**
   * Copied from the pin reading when a code is requested; true selects the dock animations, false
   * the cable ones.
   */
  private boolean isLockUnlockedFromDock=false;

  public RepublicLock(@NonNull String macAddress,
      @NonNull LockCallbacks callbacks)
      throws BloomLock.RepublicException {
    super(macAddress,callbacks);
  }

  /**
   * Each find stores a fresh code and starts a connection; onLockConnected fires once it is up.
   */
  @Override protected void onLockFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
    duration = getDuration(scanRecord);
    connectDevice();
  }

  public String getUnlockCode() {
    return duration;
  }

  private void connectDevice() {
    if (bleDevice == null) {
      callbacks.onLockConnectionError(Exceptions.LOCK_NOT_CONNECTED);
      return;
    }
    subscription = bleDevice.establishConnection(false)
        .subscribe(connection -> {
          this.connection = connection;
          callbacks.onLockConnected();
        }, e -> {
          // Any error of the connection observable is reported as CONNECTION_ERROR.
          callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
        });
  }

  @Override public void connect() {
    findLock();
  }

  @Override public void disconnect() {
    deInit();
    // Unsubscribing the establishConnection subscription releases the RxAndroidBle connection.
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
    disconnectTriggerSubject.onNext(null);
  }

  /**
   * When not connected, only a connection is started here and no state report follows, so the
   * caller has to ask again after onLockConnected.
   */
  @Override public LockState getLockState() {
    LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_NONE;
    if (isConnected()) {
      checkBTNState();
    } else {
      connectDevice();
    }
    return LockState.UNKNOWN;
  }

  /**
   * Sends nothing to the lock; it only reports LOCKED and drops any pending unlock reason.
   */
  @Override public void lock() {
    LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_NONE;
    callbacks.onLockStateChanged(LockState.LOCKED);
  }

  @Override public boolean isConnected() {
    return bleDevice != null &&
        bleDevice.getConnectionState()
            == RxBleConnection.RxBleConnectionState.CONNECTED;
  }

  @Override public void unlock() {
    // When not connected this only connects and leaves the reason unset, so unlock must be called
    // again after onLockConnected.
    if (!isConnected()) {
      connectDevice();
    } else {
      LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_UNLOCK;
      checkBTNState();
    }
  }
  @Override public BloomAnimations getUnlockingAnimation() {
    return BloomAnimations.DEFAULT;
  }

  @Override public BloomAnimations getLockingAnimation() {
    return BloomAnimations.REPUBLIC_LOCKED;
  }

  @Override public BloomAnimations getUnlockedAnimation() {
    if(isLockUnlockedFromDock)
    {
      return BloomAnimations.REPUBLIC_UNLOCKED;
    }
    else {
      return BloomAnimations.REPUBLIC_CABLE_UNLOCKED;
    }
  }

  @Override public BloomAnimations getLockedAnimation() {
    if(isLockUnlockedFromDock)
    {
      return BloomAnimations.REPUBLIC_LOCKED;
    }
    else {
      return BloomAnimations.REPUBLIC_CABLE_LOCKED;
    }  }

  @Override public boolean isLockType(Bike.LockType lockType) {
    return lockType== Bike.LockType.REPUBLIC;
  }

  @Override protected void onScanRecordUpdated(BluetoothDevice device, int rssi, byte[] scanRecord) {
    duration = getDuration(scanRecord);
  }

  /**
   * Takes the 16 bytes at offsets 11 to 26. Base64 DEFAULT ends the string with a
   * newline. A record shorter than 27 bytes is zero-padded by copyOfRange, and one shorter than 11
   * bytes throws.
   */
  private String getDuration(byte[] scanRecord) {
    return Base64.encodeToString(
        Arrays.copyOfRange(scanRecord, 11, 27), Base64.DEFAULT);
  }

  /**
   * Reads bytes 27 and 28 as a big-endian short; for example 0x0C 0xB2 is 3250, which gives 50.
   */
  public int getPowerLevel(byte[] scanRecord) {
    int battery = ByteBuffer.wrap(Arrays.copyOfRange(scanRecord, 27, 29)).getShort();
    // remove the 3200 offset and cap the result at 100
    battery = battery - 3200;
    if (battery > 100) {
      battery = 100;
    }
    return battery;
  }

  public short getBikeNumber(byte[] scanRecord) {
    // bytes 9-10 hold the bike number as a big-endian short
    return ByteBuffer.wrap(Arrays.copyOfRange(scanRecord, 9, 11)).getShort();
  }


  public void checkBTNState() {
    if (bleDevice == null) {
      return;
    }
      // A single read: the success handler unsubscribes itself after the first value.
      readSubscription = connection.readCharacteristic(
          buttonCharacteristic).subscribe(readValue -> {
      Log.v("connection1 Success");

        if (readSubscription != null && !readSubscription.isUnsubscribed()) {
          readSubscription.unsubscribe();
        }

        Log.v("CODERED:Byte value" + new String(readValue));
        Log.v("CODERED:byte to hex" + StringUtils.Companion.bytesToHex(readValue));

        // values 1, 2 and 3 mean the pin is inserted in the lock
             isRepublicLockPinInserted = readValue[0] == 1 || readValue[0] == 2||readValue[0]==3;
            // With reason UNLOCK the reading leads to a code request, and no LOCKED or UNLOCKED is
            // reported here.
            if(LOCK_CONNECT_REASON==LOCK_CONNECT_REASON_UNLOCK){
              unlockRequest();
            }
            else {
              callbacks.onLockStateChanged(
                  isRepublicLockPinInserted ? LockState.LOCKED : LockState.UNLOCKED);
        }}, e -> {
        Log.v("connection1 failed : ");
        e.printStackTrace();
        if (readSubscription != null && !readSubscription.isUnsubscribed()) {
          readSubscription.unsubscribe();
        }
        callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
      });

  }

  public void fireSolenoid(String uCode) {
    if (bleDevice == null) {
      return;
    }
    // The server's code string is decoded from hex before it is written.
    unlockSubscription = connection.writeCharacteristic(aesWriteCharacteristic,
            StringUtils.Companion.hexToBytes(uCode))
            .subscribe(bytes -> {
              // After the write the pin is taken as out, and disconnect runs 3 s later.
              isRepublicLockPinInserted = false;
              callbacks.onLockStateChanged(LockState.UNLOCKED);
              Log.v("Unlock response" + bytes);
              handler.postDelayed(() -> {
                      if (!unlockSubscription.isUnsubscribed()) {
                          unlockSubscription.unsubscribe();
                        }
                      disconnect();
                    }, 3000);

                }, e -> {
              callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
              e.printStackTrace();
              if (unlockSubscription != null && !unlockSubscription.isUnsubscribed()) {
                unlockSubscription.unsubscribe();
              }
              Log.v("Unlock error : " + e.getLocalizedMessage());
            });
  }

  /**
   * Only one code request runs at a time, because an executed unlockCall blocks new ones and
   * onResponse and onFailure clear it.
   */
  public void unlockRequest() {
    if(unlockCall!=null && unlockCall.isExecuted()) return;
    API.Rental rentalAPI = App.retrofit.create(API.Rental.class);
    RequestUnlockCode requestUnlockCode = new RequestUnlockCode();
    // The bike id comes from the bike selected in TripData, not from the lock.
    requestUnlockCode.bikeId =
            String.valueOf(TripData.getInstance().getSelectedBike().bike.id);
    requestUnlockCode.preLockCode =duration;
    // A pin in the lock asks for option unlock, otherwise cable.
    requestUnlockCode.option = isRepublicLockPinInserted?"unlock":"cable";
    unlockCall = rentalAPI.getUnlockCode(requestUnlockCode);
    isLockUnlockedFromDock = isRepublicLockPinInserted;
    unlockCall.enqueue(new Callback<UnlockCodeResult>() {
      @Override public void onResponse(@NonNull Call<UnlockCodeResult> call,
          @NonNull Response<UnlockCodeResult> response) {

        // Cleared first so the next unlockRequest can run, whatever the outcome.
        unlockCall = null;
        if (response.isSuccessful() && response.body() != null) {
          // A successful response with no data, no code or an empty code is still reported as a
          // connection error.
          if (response.body().data == null || response.body().data.unlockCode == null
              || response.body().data.unlockCode.length() == 0) {
            callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);

          } else {
            // UNLOCKING is reported at once, while the write follows 2 s later on the handler.
            handler.postDelayed(()->fireSolenoid(response.body().data.unlockCode),2000);
            callbacks.onLockStateChanged(LockState.UNLOCKING);
          }
        } else {
          callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
        }
      }

      @Override public void onFailure(@NonNull Call<UnlockCodeResult> call,
          @NonNull Throwable t) {
        unlockCall = null;
        callbacks.onLockConnectionError(Exceptions.CONNECTION_ERROR);
      }
    });
  }
}
