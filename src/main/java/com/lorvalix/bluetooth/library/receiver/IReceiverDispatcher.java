/*
 * Contract for looking up the BluetoothReceiverListener list that goes with a given class.
 */
package com.lorvalix.bluetooth.library.receiver;

import com.lorvalix.bluetooth.library.receiver.listener.BluetoothReceiverListener;

import java.util.List;

public interface IReceiverDispatcher {

    List<BluetoothReceiverListener> getListeners(Class<?> target);
}
