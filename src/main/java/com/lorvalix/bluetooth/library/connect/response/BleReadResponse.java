/*
 * Receives a read's result code and the bytes read, or null.
 */
package com.lorvalix.bluetooth.library.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
