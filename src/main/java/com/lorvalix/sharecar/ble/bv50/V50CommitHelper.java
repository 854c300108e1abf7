/*
 * Factory for the V50 command frames that V50SendManager sends, held as a lazily created
 * singleton.
 */
package com.lorvalix.sharecar.ble.bv50;

import com.lorvalix.sharecar.ble.BleCommitHelper;
import com.lorvalix.sharecar.vo.BlueCommit;

public class V50CommitHelper extends BleCommitHelper {

    private static V50CommitHelper instance = null;

    private V50CommitHelper() {}

    /**
     * 获取单列实例
     */
    public static V50CommitHelper getInstance() {
        if (instance  == null) {
            synchronized (V50CommitHelper.class) {
                if (instance == null) {
                    instance = new V50CommitHelper();
                }
            }
        }
        return instance;
    }

    public BlueCommit getToken() {
        // The token request is 0x06 0x01 with one data byte, so its listener is filed under sign
        // "62".
        return new V50Commit(0x06, 0x01, new byte[]{0x01});
    }

    @Override
    public BlueCommit getCarState(byte[] priKey) {
        return new V50Commit(0x05, 0x0E, new byte[]{0x01});
    }

    @Override
    public BlueCommit getFindCar(byte[] priKey) {
        return new V50Commit(0x5, 0x08, new byte[]{0x01});
    }

    @Override
    public BlueCommit getOpenDoor(byte[] priKey) {
        // Only open-door sends priKey as its data. The other builders ignore priKey and send the
        // single byte 0x01, and a priKey longer than 9 bytes does not fit the 16-byte frame.
        return new V50Commit(0x5, 0x01, priKey);
    }

    @Override
    public BlueCommit getCloseDoor(byte[] priKey) {
        return new V50Commit(0x05, 0x0C, new byte[]{0x01});
    }
}
