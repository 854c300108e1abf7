/*
 * Wraps one command for the car. The constructor encrypts the command code with the given private
 * key through BJCommitHelper.genCmd, getCommit hands those encrypted bytes to the sender, and
 * getSign returns the plain code so that replies can be matched to it.
 */
package com.lorvalix.sharecar.bj;

import com.lorvalix.sharecar.vo.BlueCommit;

public class BJCommit extends BlueCommit {
    public static final String COM_GET_TOKEN = "1000";

    /**
     * 寻车
     */
    public static final String COM_FIND_CAR = "67";
    /**
     * 获取车辆实时状态
     */
    public static final String COM_GET_STATE = "61";
    /**
     * 开门
     */
    public static final String COM_OPEN_DOOR = "82";
    /**
     * 关门
     */
    public static final String COM_CLOSE_DOOR = "83";
    /**
     * 车电源下电
     */
    public static final String COM_POWER_OFF = "";
    /**
     * 车电源上电
     */
    public static final String COM_POWER_ON = "";

    private String sign;
    private String encryptedCmd;

    /**
     * When priKey is null, or genCmd returns null, encryptedCmd stays null and getCommit throws
     * NullPointerException. Both send managers catch exceptions from getCommit and report
     * COMMIT_CODE_ERR_FAIL.
     */
    public BJCommit(byte[] priKey, String sign) {
        if (priKey != null) {
            encryptedCmd = BJCommitHelper.getInstance().genCmd(new String(priKey), sign);
        }

        this.sign = sign;
    }

    @Override
    public byte[] getCommit() {
        return encryptedCmd.getBytes();
    }

    @Override
    public String getSign() {
        return sign;
    }
}
