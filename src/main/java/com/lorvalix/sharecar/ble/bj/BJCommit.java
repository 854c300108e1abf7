/*
 * Holds one BJ command ready to send: the constructor turns the command code into ciphertext
 * through BJCommitHelper.genCmd using the given key. The bare code is kept as the sign that
 * BJSendManager compares with the sign in the reply.
 */
package com.lorvalix.sharecar.ble.bj;

import com.lorvalix.sharecar.vo.BlueCommit;

public class BJCommit extends BlueCommit {

    public static final String COM_GET_TOKEN = "1000";   //获取token的指令
    public static final String COM_FIND_CAR = "67";      //鸣笛查找的指令
    public static final String COM_GET_STATE = "61";     //获取车辆状态

    public static final String COM_OPEN_DOOR = "82";     //开门指令
    public static final String COM_CLOSE_DOOR = "83";    //关门指令
    public static final String COM_POWER_OFF = "";       //发电的指令
    public static final String COM_POWER_ON = "";        //取消发电的指令

    //提取验证的标识
    private String sign;
    private String encryptedCmd;

    public BJCommit(byte[] priKey, String sign) {
        if (priKey != null)
            encryptedCmd = BJCommitHelper.getInstance().genCmd(new String(priKey), sign);
        this.sign = sign;
    }

    @Override
    public byte[] getCommit() {
        // If priKey was null or genCmd returned null, encryptedCmd is null and this throws;
        // BJSendManager.send catches that and reports ERR_FAIL to the listener.
        return encryptedCmd.getBytes();
    }

    @Override
    public String getSign() {
        return sign;
    }

}
