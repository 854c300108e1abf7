package com.lorvalix.sharecar.ble;

import com.lorvalix.sharecar.vo.BlueCommit;

/**
 * 命令指令操作对象
 */
public abstract class BleCommitHelper {

    /**
     * 开门
     */
    public abstract BlueCommit getOpenDoor(byte[] password);

    /**
     * 关门
     */
    public abstract BlueCommit getCloseDoor(byte[] password);

    /**
     * 鸣笛
     */
    public abstract BlueCommit getFindCar(byte[] password);

    /**
     * 车状态
     */
    public abstract BlueCommit getCarState(byte[] password);
}
