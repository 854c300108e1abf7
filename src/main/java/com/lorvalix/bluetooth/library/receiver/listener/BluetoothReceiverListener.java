/*
 * Listener base that makes onSyncInvoke final and throwing, and makes subclasses supply a name
 * through getName.
 */
package com.lorvalix.bluetooth.library.receiver.listener;

public abstract class BluetoothReceiverListener extends AbsBluetoothListener {

    @Override
    public final void onSyncInvoke(Object... args) {
        throw new UnsupportedOperationException();
    }

    public abstract String getName();
}
