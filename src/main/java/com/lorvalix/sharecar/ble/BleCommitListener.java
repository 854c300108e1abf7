/*
 * Callback for a car command: success, or failure with a BleResultCode.
 */
package com.lorvalix.sharecar.ble;

/**
 * 蓝牙操作监听
 */

public interface BleCommitListener {
    void success();

    void fail(BleResultCode code);
}
