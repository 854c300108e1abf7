/*
 * Reports a send outcome: a parsed response, or an error code with optional raw bytes.
 */
package com.lorvalix.sharecar.ble;

import com.lorvalix.sharecar.vo.Response;

public interface BleSendListener {
    void success(Response data);
    void fail(BleResultCode errCode, byte[] data);
}
