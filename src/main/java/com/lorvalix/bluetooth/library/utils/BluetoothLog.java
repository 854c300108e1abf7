/*
 * Sends verbose and debug messages to android.util.Log under the fixed tag BluetoothLog.
 */
package com.lorvalix.bluetooth.library.utils;

import android.util.Log;

public class BluetoothLog {

    private static final String TAG = "BluetoothLog";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
