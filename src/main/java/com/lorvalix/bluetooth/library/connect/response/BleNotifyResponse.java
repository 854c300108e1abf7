package com.lorvalix.bluetooth.library.connect.response;

import java.util.UUID;

/**
 * onResponse tells whether notifications were turned on; onNotify gets each change after that.
 */
public interface BleNotifyResponse {
    /**
     * Called on the main thread with a copy of the value, only after onResponse gave 0.
     */
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
