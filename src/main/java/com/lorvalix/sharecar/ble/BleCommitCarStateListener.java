/*
 * Callback for a car-state read: the parsed state on success, or a code and raw bytes on failure.
 */
package com.lorvalix.sharecar.ble;

import com.lorvalix.sharecar.vo.ResponseCarState;

public interface BleCommitCarStateListener {
    void succeed(ResponseCarState data);

    void fail(BleResultCode code, byte[] bytes);
}
