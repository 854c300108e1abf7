/*
 * Receives a write's result code: 0 success, -1 failure, -7 timeout.
 */
package com.lorvalix.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
