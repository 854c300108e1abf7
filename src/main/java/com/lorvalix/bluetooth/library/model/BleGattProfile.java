/*
 * Wraps the service list from BluetoothGatt.getServices(). The list is stored and returned as
 * passed, without a copy.
 */
package com.lorvalix.bluetooth.library.model;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * The services found on a connected device.
 */
public class BleGattProfile {

    private final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services;
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }
}
