package com.lorvalix.bluetooth.library.receiver.listener;

/**
 * A listener is called either on the posting thread (onInvoke) or synchronously (onSyncInvoke).
 */
public abstract class AbsBluetoothListener {

    public abstract void onInvoke(Object... args);

    /**
     * Takes the same arguments as onInvoke; only how it is called differs.
     */
    public abstract void onSyncInvoke(Object... args);
}
