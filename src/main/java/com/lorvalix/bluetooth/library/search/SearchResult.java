/*
 * Wraps a scanned BluetoothDevice; getAddress gives that device's MAC address as Android reports
 * it.
 */
package com.lorvalix.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

/**
 * A device that a scan found.
 */
public class SearchResult {

    private final BluetoothDevice device;

    public SearchResult(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }
}
