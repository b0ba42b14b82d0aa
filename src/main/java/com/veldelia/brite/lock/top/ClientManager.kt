/*
 * Provides one Bluetooth client for the whole app, built from App.instance on the first read of
 * client and then handed to every caller.
 */
package com.veldelia.brite.lock.top

import com.veldelia.brite.App
import com.sofi.blelocker.library.BluetoothClient
import com.sofi.blelocker.library.IBluetoothClient

class ClientManager private constructor() {
    companion object {
        /**
         * Stays null until client is first read, and is never reset afterwards.
         */
        private var mClient: IBluetoothClient? = null

        // Lazily created shared Bluetooth client (double-checked locking)
        val client: IBluetoothClient?
            get() {
                if (mClient == null) {
                    synchronized(ClientManager::class.java) {
                        if (mClient == null) {
                            mClient = BluetoothClient(App.instance)
                        }
                    }
                }
                return mClient
            }
    }
}
