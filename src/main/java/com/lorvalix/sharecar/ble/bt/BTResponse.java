/*
 * Parses a BT reply frame. Byte 0 is cmd1, byte 1 is cmd2, byte 2 is the stated data length, and
 * the data bytes follow. A successful reply whose sign matches the car-state command has its first
 * one or two data bytes decoded bit by bit into a ResponseCarState. Extra checks look at the raw
 * frame for the 0xCB header and for key confirmation.
 */
package com.lorvalix.sharecar.ble.bt;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.vo.Response;
import com.lorvalix.sharecar.vo.ResponseCarState;

public class BTResponse extends Response {

    private byte[] result = new byte[size];

    private static final byte headTag = (byte) 0xCB;

    private static final int size = 16;

    private byte cmd1;
    private byte cmd2;
    private byte len;
    private byte[] data;

    @Override
    public String getSign() {
        return cmd1 + "" + cmd2;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    public static BTResponse parse(byte[] result) {
        BTResponse btResponse = new BTResponse();
        btResponse.result = result;
        if (result.length < 3) {
            btResponse.cmd1 = 0;
            btResponse.cmd2 = 0;
            btResponse.len = 0;
            btResponse.data = new byte[0];
            return btResponse;
        }
        btResponse.cmd1 = result[0];
        btResponse.cmd2 = result[1];
        btResponse.len = result[2];
        // The copied length is clipped to the bytes present. If byte 2 says 5 but only 4 bytes
        // follow, 4 are copied; a negative length byte copies nothing.
        int dataLen = Math.max(0, Math.min(btResponse.len, result.length - 3));
        btResponse.data = new byte[dataLen];
        System.arraycopy(result, 3, btResponse.data, 0, dataLen);
        // The reference sign comes from a fresh car-state command, "22", so this only matches a
        // reply with cmd1 = 2 and cmd2 = 2. Because success also depends on the first data byte, a
        // state byte of 0x01 or 0xFF leaves the car state unset.
        if (btResponse.isSuccess() && TextUtils.equals(btResponse.getSign(), BTCommitHelper.getInstance().getCarState(BTDataUtil.getInstance().getPassword()).getSign())) {
            Log.v("ShareCar", btResponse.getSign());
            ResponseCarState carState = new ResponseCarState();

            // For b = 0x81, bit 7 gives lockClose true. Bit 0 is 1, which makes rfDoorClose false
            // because that door bit means open.
            byte b = btResponse.getData()[0];

            carState.lockClose = getBit(b, 7);//落锁/解锁（1为落锁 0为解锁）
            carState.lfDoorClose = getBit(b, 6);  //左前门(1为关门 0为开门)
            carState.accOpen = getBit(b, 5);  //ACC状态（1为开启 0为关闭）
            carState.oilClose = getBit(b, 4);  //断油/不断油（1为断油 0为不断油）
            carState.controlEff = getBit(b, 3);  //遥控钥匙（1为有效 0为无效）
            carState.block = getBit(b, 2);  //闭塞/不闭塞（1为闭塞 0为不闭塞）
            carState.lbDoorClose = !getBit(b, 1);  //左后门（1为开门 0为关门）
            carState.rfDoorClose = !getBit(b, 0);  //右前门（1为开门 0为关门）

            // doorClose is set only when a second state byte exists. It is true only if all four
            // door flags say closed.
            if (btResponse.getData().length > 1) {
                byte a = btResponse.getData()[1];
                carState.rbDoorClose = !getBit(a, 7);  //右后门（1为开门 0为关门）
                carState.lfWindowClose = getBit(a, 6);  //左前窗（1为升起 0为下降）
                carState.lbWindowClose = getBit(a, 5);  //左后窗（1为升起 0为下降）
                carState.rfWindowClose = getBit(a, 4);  //右前窗（1为升起 0为下降）
                carState.rbWindowClose = getBit(a, 3);  //右后窗（1为升起 0为下降）
                carState.trunkClose = !getBit(a, 2);  //后备箱（1为开门 0为关门）
                carState.doorClose = (carState.lbDoorClose && carState.lfDoorClose && carState.rbDoorClose && carState.rfDoorClose);  //车门（是否所有门都关了）
            }
            carState.setResult(result);
            btResponse.setCarState(carState);
        }
        return btResponse;
    }

    //确认指令是否为数据返回
    public boolean isConfirmResult() {
        return (result[0] == headTag);
    }

    //确认密钥是否正确
    public boolean isSecretKeyCorrect(BTCommit commits) {
        String commitsTag = commits.getSign();
        if (result == null || result.length < 5) {
            return false;
        }
        // Reads the tag from bytes 1 and 2, with the second value plus one, so that it compares
        // like a BTCommit sign. Byte 4 must be 0x00 for the key to count as correct.
        String resultTag = result[1] + "" + (result[2] + 1);
        byte b = result[4];
        if (TextUtils.equals(commitsTag, resultTag) && b == (byte) 0x00) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSuccess() {
        byte[] data = getData();
        // Empty or missing data counts as failure, as does a first data byte of 0x01 or 0xFF. Any
        // other first byte is success.
        if (data == null || data.length == 0 || data[0] == (byte) 0x01 || data[0] == (byte) 0xFF) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取byte的bit位
     * @param num
     * @param i
     * @return
     */
    private static boolean getBit(byte num, int i) {
        return ((num >> i) & 1) == 1;
    }


}
