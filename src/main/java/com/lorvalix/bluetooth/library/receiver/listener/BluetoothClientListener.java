/*
 * Listener base that makes onInvoke final, so any call to it throws UnsupportedOperationException.
 */
package com.lorvalix.bluetooth.library.receiver.listener;

public abstract class BluetoothClientListener extends AbsBluetoothListener {

    @Override
    public final void onInvoke(Object... args) {
        throw new UnsupportedOperationException();
    }
}
