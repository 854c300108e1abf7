/*
 * A lazily created singleton factory that turns each car action into a BTCommit with fixed command
 * and type bytes. The token and car-state requests ignore the key argument and send the single
 * byte 0x01. The find-car and door commands send the key bytes as parameters. The door commands
 * also attach a BlueSendOption with a 1000 ms delayTime.
 */
package com.lorvalix.sharecar.bt;

import com.lorvalix.sharecar.manager.CommitHelper;
import com.lorvalix.sharecar.vo.BlueCommit;
import com.lorvalix.sharecar.vo.BlueSendOption;

public class BTCommitHelper extends CommitHelper {
    private static BTCommitHelper instance = null;

    private BTCommitHelper() {
        super();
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
        return new BTCommit(0x06, 0x01, new byte[]{0x01});
    }

    @Override
    public BlueCommit getCarState(byte[] priKey) {
        // BTResponse.parse also calls this, only to get the sign "22" that marks car-state
        // replies.
        return new BTCommit(0x02, 0x01, new byte[]{0x01});
    }

    /**
     * 寻车
     */
    @Override
    public BlueCommit getFindCar(byte[] priKey) {
        // priKey becomes the frame data, so it must be at most 9 bytes for BTCommit.getCommit to
        // fit it in 16.
        return new BTCommit(0x05, 0x09, priKey);
    }

    @Override
    public BlueCommit getOpenDoor(byte[] priKey) {
        BlueSendOption sendOption = new BlueSendOption();
        sendOption.delayTime = 1000;
        BTCommit commit = new BTCommit(0x05, 0x01, priKey);
        commit.setSendOption(sendOption);
        return commit;
    }

    @Override
    public BlueCommit getCloseDoor(byte[] priKey) {
        BTCommit commit = new BTCommit(0x05, 0x07, priKey);
        BlueSendOption sendOption = new BlueSendOption();
        sendOption.delayTime = 1000;
        commit.setSendOption(sendOption);
        return commit;
    }
}
