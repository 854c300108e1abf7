package com.lorvalix.bluetooth.library.connect.response;

import com.lorvalix.bluetooth.library.model.BleGattProfile;

/**
 * code 0 connected, -7 timeout, -10 device not seen by a scan, else failure.
 */
public interface BleConnectResponse {
    /**
     * data holds the services only on code 0; on any other code it is null.
     */
    void onResponse(int code, BleGattProfile data);
}
