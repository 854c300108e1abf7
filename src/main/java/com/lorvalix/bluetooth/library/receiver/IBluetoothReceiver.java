/*
 * Contract for a receiver that takes BluetoothReceiverListener objects through register.
 */
package com.lorvalix.bluetooth.library.receiver;

import com.lorvalix.bluetooth.library.receiver.listener.BluetoothReceiverListener;

public interface IBluetoothReceiver {

    /**
     * 注册广播
     */
    void register(BluetoothReceiverListener receiver);
}
