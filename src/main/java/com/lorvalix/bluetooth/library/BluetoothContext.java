package com.lorvalix.bluetooth.library;

import android.content.Context;

/**
 * Holds the application context that the Bluetooth client works with.
 */
public class BluetoothContext {

    private static Context mContext;

    public static void set(Context context) {
        // Keeps only the application context, so this static field never holds an Activity.
        // context must not be null.
        mContext = context.getApplicationContext();
    }

    public static Context get() {
        return mContext;
    }
}
