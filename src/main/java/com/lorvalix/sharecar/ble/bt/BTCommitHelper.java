/*
 * Supplies the BT command objects, each a new BTCommit with fixed cmd1 and cmd2 values. Their
 * signs are the token "62", state "22", find car "510", open "52" and close "58". The find, open
 * and close commands put priKey in the data field. The token and car-state commands send the
 * single byte 1 and ignore priKey.
 */
package com.lorvalix.sharecar.ble.bt;

import com.lorvalix.sharecar.ble.BleCommitHelper;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.BlueSendOption;

public class BTCommitHelper extends BleCommitHelper {

    private static BTCommitHelper instance = null;

    private BTCommitHelper() {

    }

    public static BTCommitHelper getInstance() {
        if (instance == null) {
            synchronized (BTCommitHelper.class) {
                if (instance == null) {
                    instance = new BTCommitHelper();
                }
            }
        }
        return instance;
    }

    public BlueCommit getToken() {
        return new BTCommit(6, 1, new byte[]{1});
    }

    @Override
    public BlueCommit getCarState(byte[] priKey) {
        //获取车辆信息
        return new BTCommit(2, 1, new byte[]{1});
    }

    @Override
    public BlueCommit getFindCar(byte[] priKey) {
        return new BTCommit(5, 9, priKey);
    }

    @Override
    public BlueCommit getOpenDoor(byte[] priKey) {
        // Open and close also attach a BlueSendOption with delayTime set to 1000, which the state
        // and find commands do not have.
        BlueSendOption sendOption = new BlueSendOption();
        sendOption.delayTime = 1 * 1000;
        BTCommit commit = new BTCommit(5, 1, priKey);
        commit.setSendOption(sendOption);
        return commit;
    }

    @Override
    public BlueCommit getCloseDoor(byte[] priKey) {
        BTCommit commit = new BTCommit(5, 7, priKey);
        BlueSendOption sendOption = new BlueSendOption();
        sendOption.delayTime = 1 * 1000;
        commit.setSendOption(sendOption);
        return commit;
    }

}
