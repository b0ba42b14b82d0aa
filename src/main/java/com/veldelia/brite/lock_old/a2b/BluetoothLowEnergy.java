/*
 * Drives a Bluetooth Low Energy lock over GATT: it connects to a device, turns app calls such as
 * firing the solenoid, reading the button, voltage or bike number, and enabling button
 * notifications into queued requests, and reports results to the app as local broadcasts. Every
 * read or write goes through RequestQueue and sendRequest(), which issues one GATT operation and
 * then waits for the matching callback in mGattCallback to call responceReceived() before sending
 * the next. After services are discovered, a repeating task queues a button read and a voltage
 * read every five seconds while connected. close() stops that polling and releases the GATT, and
 * reconect() tears it down and reconnects to the stored device.
 */
package com.veldelia.brite.lock_old.a2b;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.veldelia.brite.utils.logger.Log;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Handles all the in-depth details for interacting with the Bluetooth Low Energy lock
 */

public class BluetoothLowEnergy {


    /**
     * Set true on a connected state change and false on a disconnect or in close(); readValues
     * stops rescheduling itself once this is false.
     */
    private boolean isConnected;


    /**
     * Bytes that setupBTNNotifications() writes to the button characteristic's notify descriptor.
     */
    private final byte[] BTNNotifyOn = {0x01, 0x00};


    /**
     * Holds the last pressed value, which is only ever 0x01, 0x02 or 0x03; a release broadcasts
     * BTN_RELEASED but leaves the earlier pressed value here.
     */
    public byte buttonState = 0x00;

    /**
     * Appears only in the AES write failure log, and close() blanks it.
     */
    private String macAdrr;
    /**
     * Kept with device so that reconect() can call connectToBluetoothDevice() again without the
     * caller passing them back in.
     */
    private String scanRecord;
    /**
     * Reused by the status 62 retry in onConnectionStateChange and by reconect(); close() nulls it
     * only when a GATT was open.
     */
    private BluetoothDevice device;

    /**
     * BLE ACTION INTENT BROAD CATS
     */
    public static final String ACTION_GATT_CONNECTED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.CONNECTED",
            ACTION_GATT_DISCONNECTED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.DISCONNECTED",

    ACTION_GATT_DISCOVERED_SERVICES = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.SERVICE_DISCOVER_SUCCESS",
            ACTION_GATT_DISCOVERED_SERVICES_FAILED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.SERVICE_DISCOVER_FAILED",

    SOLENOID_FIRING_FAILED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.SOLENOID_FIRING_FAILED",
            SOLENOID_FIRED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.SOLENOID_FIRED",

    BTN_PRESSED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.BTN_PRESSED",
            BTN_RELEASED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.BTN_RELEASED",

    FIRMWARE_WRITE = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.FIRMWARE_WRITE",
            FIRMWARE_READ = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.FIRMWARE_READ",

    HARDWARE_READ = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.HARDWARE_READ",
            VOLTAGE_READ = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.VOLTAGE_READ",

    DESCRIPTOR_WROTE = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.DESCRIPTOR_WROTE",
            DESCRIPTOR_WROTE_FAILED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.DESCRIPTOR_WROTE_FAILED",

    AES_WRITE_SUCCESS = "com.a2bbikeshare.userapp.BluetoothLowEnergy.AES_WRITE_SUCCESS",
            AES_WRITE_FAILED = "com.a2bbikeshare.userapp.BluetoothLowEnergy.AES_WRITE_FAILED",

    BIKE_NUMBER = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.BIKE_NUMBER",
            WRITE_FAILED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.WRITE_FAILED",
            READ_FAILED = "com.a2bbikeshare.maintenance.BluetoothLowEnergy.READ_FAILED";

    private static final int OAD_BLOCK_SIZE = 16;
    private static final int OAD_BUFFER_SIZE = 18;

    //OAD services
    private static final UUID oadSerivce = new UUID(0xF000FFC004514000L, 0xB000000000000000L);
    private static final UUID oadIdCharacteristic = new UUID(0xF000FFC104514000L, 0xB000000000000000L);
    private static final UUID oadBlockCharacteristic = new UUID(0xF000FFC204514000L, 0xB000000000000000L);

    //Lock services
    private static final UUID a2bSerivce = new UUID(0x0000190000001000L, 0x800000805F9B34FBL);
    /**
     * sendRequest() looks up every characteristic below inside a2bSerivce; a request whose
     * characteristic is not found there is dropped with READ_FAILED.
     */
    private static final UUID voltageReadCharacteristic = new UUID(0x00002B0300001000L, 0x800000805F9B34FBL);
    private static final UUID aesWriteCharacteristic = new UUID(0x00002B0200001000L, 0x800000805F9B34FBL);
    private static final UUID buttonCharacteristic = new UUID(0x00002B0100001000L, 0x800000805F9B34FBL);
    private static final UUID bikeNumberCharacteristic = new UUID(0x00002B0000001000L, 0x800000805F9B34FBL);
    private static final UUID notifyDescriptor = new UUID(0x0000290200001000L, 0x800000805F9B34FBL); //Used for the button

    //Misc Services
    private static final UUID hardwareRevisionCharacteristic = new UUID(0x00002A2700001000L, 0x800000805F9B34FBL);
    /**
     * getFirmwareRevision() and getHardwareRevision() also look these up under a2bSerivce, so
     * those reads reach the lock only if it lists them in that service.
     */
    private static final UUID firmwareRevisionCharacteristic = new UUID(0x00002A2600001000L, 0x800000805F9B34FBL);
    private static final UUID systemIdCharacteristic = new UUID(0x0000A22300001000L, 0x800000805F9B34FBL);


    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction must happen on a thread that has one; handler posts readValues once after
     * discovery and readHandler repeats it.
     */
    Handler handler = new Handler();
    double firmwareVersion = 0;
    Handler readHandler = new Handler();
    /**
     * Starts false, so requests queued before the first successful service discovery wait in the
     * queue until responceReceived() runs.
     */
    Boolean BLEReady = false;


    /**
     * Each pair of characters becomes one byte, high nibble first: "1a" gives (1 << 4) + 10 = 26,
     * that is 0x1A. An odd length throws StringIndexOutOfBoundsException on the last pair, and a
     * non-hex character makes Character.digit return -1, which yields a wrong byte with no error.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Both values take the same path in connectToBluetoothDevice(); reconect() always passes
     * RENTAL.
     */
    public enum ConnectionType {
        RENTAL,
        CABLE_UNLOCK,
    }

    /**
     * The shown methods queue only CHARACTERISTIC_READ, CHARACTERISTIC_WRITE and DESCRIPTOR_WRITE;
     * sendRequest() logs DESCRIPTOR_READ as not implemented and sends the other values to its
     * default branch.
     */
    public enum RequestType {
        SERVICE_DISCOVER,
        CHARACTERISTIC_READ,
        CHARACTERISTIC_WRITE,
        DESCRIPTOR_READ,
        DESCRIPTOR_WRITE,
        CHARACTERISTIC_CHANGED,
        CONNECTION_CLOSED
    }

    /**
     * One pending GATT operation. The descriptor field is used only by DESCRIPTOR_WRITE, and data
     * only by the two write types.
     */
    private class Request {
        public RequestType request;
        public UUID service;
        public UUID characteristic;
        public UUID descriptor;
        byte[] data;
    }

    /**
     * First in, first out. fireSolenoid(), close() and reconect() clear it, which discards any
     * requests still waiting.
     */
    private LinkedBlockingQueue<Request> RequestQueue = new LinkedBlockingQueue<>();
    private short currentBlock = 0;

    /**
     * Passed to connectGatt and to LocalBroadcastManager, so every broadcast from this class stays
     * inside the app's process.
     */
    Context mainActivity;
    private BluetoothGatt mBluetoothGatt;

    public BluetoothLowEnergy(Context context) {
        mainActivity = context;
    }

    /**
     * Stores the device and scan record, then opens a GATT client with autoConnect false. On API
     * 23 and later the LE transport is forced. If connectGatt returns null,
     * ACTION_GATT_DISCONNECTED is broadcast at once; otherwise the outcome arrives in
     * onConnectionStateChange.
     */
    public void connectToBluetoothDevice(BluetoothDevice device, String scanRecord, ConnectionType connectionType) {
        Log.d("DEBUG", "connectToBluetoothDevice called");
        this.device = device;
        macAdrr = device.getAddress();
        this.scanRecord = scanRecord;

        this.device = device;
        switch (connectionType) {
            case RENTAL:
            case CABLE_UNLOCK:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBluetoothGatt = device.connectGatt(mainActivity, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    mBluetoothGatt = device.connectGatt(mainActivity, false, mGattCallback);
                }

                if (mBluetoothGatt == null)
                    broadcastUpdate(BluetoothLowEnergy.ACTION_GATT_DISCONNECTED);
                break;

            default:
                Log.e("ERROR", "Invalid bluetooth conneciton type.");
        }


    }



    /**
     * Clears every waiting request so the unlock write is the next one sent. A 32-character hex
     * code becomes 16 bytes written to the AES characteristic. True means only that the write was
     * queued, and AES_WRITE_SUCCESS or AES_WRITE_FAILED reports the result. A null code throws
     * NullPointerException when its length is read.
     */
    public boolean fireSolenoid(String stringUnlockCodeTest) {

        RequestQueue.clear();
        Log.d("SOLENOID", "CODE AS STRING, length: " + stringUnlockCodeTest.length());
        if(stringUnlockCodeTest.length() == 32)
        {
            byte[] code = hexStringToByteArray(stringUnlockCodeTest);
            Log.d("UNLOCKING", "UNLOCKING2");
            CharacteristicWrite(a2bSerivce, aesWriteCharacteristic, code);
            return true;
        } else
        {
            Log.e("ERROR", "Invalid unlock code, length: " + stringUnlockCodeTest.length());
        }
        return false;

    }


    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // This callback acts on the mBluetoothGatt field rather than the gatt argument, so the
            // field must still point at the connection that raised the event.
            Log.d("BLE", "CONNECTION STATE CHANGED! STATUS: " + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is started before the broadcast and before isConnected is set; its
                // result comes back in onServicesDiscovered, which unblocks the queue.
                mBluetoothGatt.discoverServices();
                Log.d("BLE", "newState == CONNECTED");
                broadcastUpdate(BluetoothLowEnergy.ACTION_GATT_CONNECTED);
                isConnected = true;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isConnected = false;
                // A disconnect with status 62 is treated as retryable: the old GATT is closed and
                // a new one is opened on the stored device, and listeners receive no
                // ACTION_GATT_DISCONNECTED for it.
                if(status == 62){
                    mBluetoothGatt.close();
                    Log.d("62 ISSUE", "Attempt to reconnect");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBluetoothGatt = device.connectGatt(mainActivity, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = device.connectGatt(mainActivity, false, mGattCallback);
                    }
                }

                else{
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }



            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // On success, any readValues still waiting on handler is removed before it is posted
            // again, so a repeated discovery does not start a second chain from handler.
            // responceReceived() then sets BLEReady true and releases the queued requests. On
            // failure, BLEReady is left unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("BLE", "Found Services");
                handler.removeCallbacks(readValues);
                handler.post(readValues);
                broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES);
                responceReceived();
            } else {
                Log.w("BLE", "onServicesDiscovered received: " + status);
                broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES_FAILED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Called before the status check, so a failed read still lets the next queued request
            // go out.
            responceReceived();
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (characteristic.getUuid().equals(buttonCharacteristic)) {
                    // A first byte of 1, 2 or 3 counts as pressed, and any other value as
                    // released. An empty value would throw ArrayIndexOutOfBoundsException here.
                    if ((characteristic.getValue()[0] == 0x01) || (characteristic.getValue()[0] == 0x02 || (characteristic.getValue()[0] == 0x03))) {
                        buttonState = characteristic.getValue()[0];
                        broadcastUpdate(BluetoothLowEnergy.BTN_PRESSED);
                        Log.w("BLE", "BTN PRESSED");

                    } else {
                        broadcastUpdate(BluetoothLowEnergy.BTN_RELEASED);
                        Log.w("BLE", "BTN RELEASED");
                    }

                } else if (characteristic.getUuid().equals(hardwareRevisionCharacteristic)) {
                    // The bytes are decoded with the platform's default charset.
                    broadcastUpdateString(BluetoothLowEnergy.HARDWARE_READ, new String(characteristic.getValue()));
                } else if (characteristic.getUuid().equals(firmwareRevisionCharacteristic)) {
                    broadcastUpdateString(BluetoothLowEnergy.FIRMWARE_READ, new String(characteristic.getValue()));
                } else if (characteristic.getUuid().equals(voltageReadCharacteristic)) {
                    // The first two bytes form an unsigned big-endian number: {0x0C, 0x1C} gives
                    // (12 << 8) | 28 = 3100, which is sent as the string "3100". A value shorter
                    // than two bytes throws.
                    byte[] bytes = characteristic.getValue();
                    int num1 = 0;
                    int num2 = 0;
                    num1 = bytes[0] & 0xff;
                    num1 = num1 << 8;
                    num2 = bytes[1] & 0xff;


                    num1 = num1 | num2;
                    broadcastUpdateString(BluetoothLowEnergy.VOLTAGE_READ, Integer.toString(num1));
                } else if (characteristic.getUuid().equals(bikeNumberCharacteristic)) {
                    // Decoded the same way as the voltage: {0x00, 0x2A} gives 42.
                    byte[] bytes = characteristic.getValue();


                    int num1 = 0;
                    int num2 = 0;
                    num1 = bytes[0] & 0xff;
                    num1 = num1 << 8;
                    num2 = bytes[1] & 0xff;


                    num1 = num1 | num2;
                    // This joins the signed byte values as text, so {0x01, 0x90} logs "1-112"
                    // while num1 is 400.
                    Log.d("NUMBER", "NUM : " + bytes[0] + bytes[1]);
                    Log.d("NUMBER", "NUM : " + num1);
                    Log.d("NUMBER", "NUM : " + Integer.toString(num1));
                    broadcastUpdateString(BluetoothLowEnergy.BIKE_NUMBER, Integer.toString(num1));
                }
            } else {
                Log.w("BLE", "onCharacteristicRead received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Frees the queue before the status is known, whatever the characteristic or the
            // outcome.
            responceReceived();

            Log.v("On Characteristics write : " + status);

            if (characteristic.getUuid().equals(aesWriteCharacteristic)) {


                // Only writes to the AES characteristic produce a broadcast here, and that
                // includes writeBikeNumber().
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate(AES_WRITE_SUCCESS);
                } else {
                    Log.e("ERROR", "AES failure code: " + status  + "\n\n MAC: " + macAdrr);
                    broadcastUpdate(AES_WRITE_FAILED);
                }
            }
        }

        // Has no other effect than letting the next queued request go out.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            responceReceived();

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w("TAG", "onDescriptorWrite received: " + status);

            // Frees the queue first, so a listener reacting to DESCRIPTOR_WROTE may find the next
            // request already sent.
            responceReceived();
            Log.v("On Descriptor Write : " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(BluetoothLowEnergy.DESCRIPTOR_WROTE);
            } else {
                broadcastUpdate(BluetoothLowEnergy.DESCRIPTOR_WROTE_FAILED);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            Log.e("OAD NOTIFICATION", "characteristic " + characteristic.getValue().toString() + characteristic.getService().toString());
            // Uses the same pressed and released rule as the button read in onCharacteristicRead,
            // so notifications and the polled reads report the button identically.
            if (characteristic.getUuid().equals(buttonCharacteristic)) {
                if ((characteristic.getValue()[0] == 0x01) || (characteristic.getValue()[0] == 0x02 || (characteristic.getValue()[0] == 0x03))) {
                    buttonState = characteristic.getValue()[0];
                    broadcastUpdate(BluetoothLowEnergy.BTN_PRESSED);
                    Log.w("BLE", "BTN PRESSED");

                } else {
                    broadcastUpdate(BluetoothLowEnergy.BTN_RELEASED);
                    Log.w("BLE", "BTN RELEASED");
                }
            }

            // Notifications answer no request, so they send the next one only when none is pending.
            sendRequest();

        }
    };


    /**
     * A successful call reports back through onServicesDiscovered. A null GATT is only logged, and
     * no broadcast follows.
     */
    public void discoverServices() {
        if (mBluetoothGatt == null) {
            Log.d("Null", "NULL GATT");
        } else
            mBluetoothGatt.discoverServices();
    }

    /**
     * Each run queues a button read and a voltage read, then reschedules itself on readHandler
     * 5000 ms later. The chain ends on the first run that finds no GATT or finds isConnected
     * false.
     */
    private Runnable readValues = new Runnable() {
        @Override
        public void run() {

            if (mBluetoothGatt != null && isConnected) {

                refreshValues();
                readHandler.postDelayed(readValues, 5000);
            }
        }
    };

    private void refreshValues() {
        //Code here that will run everytime the runnable is run
        checkBTNState();
        getVolatage();
    }

    /**
     * The single place that marks the link as free; every GATT callback and every request that
     * sendRequest() drops unsent goes through here.
     */
    private void responceReceived() {
        BLEReady = true;
        sendRequest();

    }

    /**
     * Runs at most one GATT operation at a time. BLEReady is set true only by responceReceived(),
     * from a GATT callback or for a request dropped unsent, and set false once a request is taken.
     * Requests added before the first callback stay queued until services are discovered.
     */
    private void sendRequest() {

        if (BLEReady == true) {
            Log.i("BLE", "READY");
        } else return;

        // Returning early here avoids blocking for up to 50 ms on an empty queue.
        if (RequestQueue.isEmpty()) {
            return;
        }
        Request newRequest = null;
        try {
            newRequest = RequestQueue.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.w("ERROR", "Error HEre");
            sendRequest();
        }
        if (newRequest == null) {
            Log.w("ERROR", "ERROR");
            return;
        }
        // Cleared before the checks below. A request dropped for a missing gatt, service,
        // characteristic or descriptor sends nothing, so the queue is marked ready again.
        BLEReady = false;
        // The three lookup failures below broadcast READ_FAILED even when the dropped request was
        // a write.
        if (mBluetoothGatt == null) {
            Log.w("BLE", "Error MBluetooth is null READ");
            broadcastUpdate(BluetoothLowEnergy.READ_FAILED);
            responceReceived();
            return;

        }
        BluetoothGattService currentService = mBluetoothGatt.getService(newRequest.service);

        if (currentService == null) {
            Log.w("BLE", "Error Invalid Service");

            broadcastUpdate(BluetoothLowEnergy.READ_FAILED);
            responceReceived();
            return;
        }
        BluetoothGattCharacteristic currentCharacteristic = currentService.getCharacteristic(newRequest.characteristic);

        if (currentCharacteristic == null) {
            Log.w("BLE", "Error Invalid Characteristic " + newRequest.characteristic.toString());


            broadcastUpdate(BluetoothLowEnergy.READ_FAILED);
            responceReceived();
            return;
        }

        switch (newRequest.request) {
            case CHARACTERISTIC_READ:
                mBluetoothGatt.readCharacteristic(currentCharacteristic);
                break;
            case CHARACTERISTIC_WRITE:
                // The value is set on the characteristic object shared with the GATT, and
                // writeCharacteristic sends whatever value that object holds when the call is
                // made.
                currentCharacteristic.setValue(newRequest.data);
                mBluetoothGatt.writeCharacteristic(currentCharacteristic);
                break;
            case DESCRIPTOR_READ:
                Log.w("BLE", "Not implemented");
                break;
            case DESCRIPTOR_WRITE:
                // Enables local delivery of notifications to onCharacteristicChanged before the
                // descriptor write that asks the lock to send them.
                mBluetoothGatt.setCharacteristicNotification(currentCharacteristic, true);
                BluetoothGattDescriptor CurrentDescriptor = currentCharacteristic.getDescriptor(newRequest.descriptor);
                // A missing descriptor is reported as DESCRIPTOR_WROTE_FAILED rather than
                // READ_FAILED.
                if (CurrentDescriptor == null) {
                    Log.w("BLE", "Error Invalid Descriptor");
                    broadcastUpdate(BluetoothLowEnergy.DESCRIPTOR_WROTE_FAILED);
                    responceReceived();
                    return;
                }
                CurrentDescriptor.setValue(newRequest.data);
                Log.i("BLE ", "WROTE");
                mBluetoothGatt.writeDescriptor(CurrentDescriptor);
                break;
            default:
                Log.w("TAG", "Error Invalid Request Type");
                break;
        }
    }

    /**
     * Returns true as soon as the request is queued. The value arrives later through
     * onCharacteristicRead and its broadcasts.
     */
    boolean CharacteristicRead(UUID service, UUID characteristic) {

        Request r = new Request();
        r.request = RequestType.CHARACTERISTIC_READ;
        r.service = service;
        r.characteristic = characteristic;
        r.descriptor = null;
        r.data = null;
        RequestQueue.add(r);
        sendRequest();
        return true;
    }

    /**
     * Also returns true on queueing alone; DESCRIPTOR_WROTE or DESCRIPTOR_WROTE_FAILED carries the
     * result.
     */
    boolean DescriptorWrite(UUID service, UUID characteristic, UUID descriptor, byte[] data) {

        Request r = new Request();
        r.request = RequestType.DESCRIPTOR_WRITE;
        r.service = service;
        r.characteristic = characteristic;
        r.descriptor = descriptor;
        r.data = data;
        RequestQueue.add(r);
        sendRequest();
        return true;
    }

    /**
     * Returns true on queueing alone. Only writes to the AES characteristic produce a result
     * broadcast.
     */
    boolean CharacteristicWrite(UUID service, UUID characteristic, byte[] data) {

        Request r = new Request();
        r.request = RequestType.CHARACTERISTIC_WRITE;
        r.service = service;
        r.characteristic = characteristic;
        r.data = data;
        RequestQueue.add(r);
        sendRequest();
        return true;
    }

    /**
     * Queues the descriptor write that turns on button notifications; it goes out only once
     * services are discovered and the queue is free.
     */
    public void setupBTNNotifications() {
        DescriptorWrite(a2bSerivce, buttonCharacteristic, notifyDescriptor, BTNNotifyOn);
    }

    public void checkBTNState() {
        CharacteristicRead(a2bSerivce, buttonCharacteristic);
    }

    public void getFirmwareRevision() {
        CharacteristicRead(a2bSerivce, firmwareRevisionCharacteristic);
    }

    public void getHardwareRevision() {
        CharacteristicRead(a2bSerivce, hardwareRevisionCharacteristic);
    }

    public void getVolatage() {
        CharacteristicRead(a2bSerivce, voltageReadCharacteristic);
    }

    public void getBikeNumber() {
        CharacteristicRead(a2bSerivce, bikeNumberCharacteristic);
    }

    /**
     * Writes the new bike number bytes to the lock's AES write characteristic
     * @param newBikeNumberBytes new bike number converted to byte array
     */
    public void writeBikeNumber(byte[] newBikeNumberBytes) {
        CharacteristicWrite(a2bSerivce, aesWriteCharacteristic, newBikeNumberBytes);
    }

    /**
     * Sends the action with no extras.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
    }

    /**
     * Listeners read the value from the "data" extra.
     */
    private void broadcastUpdateString(final String action, final String string) {


        Log.d("BLE", "Sending with String");
        final Intent intent = new Intent(action);
        intent.putExtra("data", string);
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */

    // FOR STOPPING THE BLE CALLBACK
    public void close() {
        // The queue is cleared first so that no waiting request runs. Without an open GATT the
        // method returns early and keeps device, so hasPreviousDevice() still returns true.
        // Otherwise readValues is removed from both handlers before the GATT is closed and the
        // device is forgotten.
        isConnected = false;
        RequestQueue.clear();
        Log.i("BLE", "CLOSE");
        macAdrr = "";
        if (mBluetoothGatt == null) {
            return;
        }
        handler.removeCallbacks(readValues);
        readHandler.removeCallbacks(readValues);
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        device = null;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Requires an open GATT, since a null mBluetoothGatt throws here. It disconnects, closes,
     * clears the queue and reconnects to the stored device, always as RENTAL.
     */
    public void reconect() {
        Log.v("Reconnect called");
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        RequestQueue.clear();
        connectToBluetoothDevice(device, scanRecord, ConnectionType.RENTAL);
    }

    /**
     * Stays true from connectToBluetoothDevice() until close() releases an open GATT.
     */
    public boolean hasPreviousDevice() {
        if (device != null)
            return true;
        else
            return false;
    }


}
