/*
 * Keeps one BluetoothClient for the process, built on the first getClient call from
 * BluetoothContext.get(); later calls return that same client.
 */
package com.lorvalix.sharecar.ble;

import com.lorvalix.bluetooth.library.BluetoothClient;
import com.lorvalix.bluetooth.library.BluetoothContext;

/**
 * 用于管理 BluetoothClient
 */

public class BleClientManager {

    private static volatile BluetoothClient mClient;


    public static BluetoothClient getClient() {
        // Double-checked locking on a volatile field, so other threads see only a fully built
        // client.
        if (mClient == null) {
            synchronized (BleClientManager.class) {
                if (mClient == null) {
                    mClient = new BluetoothClient(BluetoothContext.get());
                    init();
                }
            }
        }
        return mClient;
    }
    
    private static void init() {
    }

}
