/*
 * Builds the 16-byte frame for a BT vehicle command: cmd1, cmd2, data length, the data, the
 * current 4-byte token, then '0' padding. The token is read from the BTDataUtil singleton again in
 * getCommit, so a token stored after construction still goes into the frame.
 */
package com.lorvalix.sharecar.ble.bt;

import com.lorvalix.sharecar.vo.BlueCommit;

public class BTCommit extends BlueCommit {

    public static final String TAG_COM_FIND_CAR = "510";    //鸣笛查找

    private byte cmd1;
    private byte cmd2;
    private byte len;
    private byte[] data = new byte[len];
    private byte[] token = new byte[4];
    public static final int size = 16;
    private byte[] param = new byte[size];
    private String resultTag;

    public BTCommit(int cmd1, int cmd2, byte[] data) {
        this.cmd1 = (byte) cmd1;
        this.cmd2 = (byte) cmd2;
        this.len = (byte) data.length;
        this.data = data;
        this.token = BTDataUtil.getInstance().getToken();
        // The sign is cmd1 followed by cmd2 + 1 in decimal. For (5, 9) it is "510", matching
        // TAG_COM_FIND_CAR, and for (6, 1) it is "62".
        resultTag = this.cmd1 + "" + (this.cmd2 + 1);
    }

    public static BTCommit getTokenCom() {
        return new BTCommit(6, 1, new byte[]{1});
    }

    @Override
    public String getSign() {
        return resultTag;
    }

    @Override
    public byte[] getCommit() {
        token = BTDataUtil.getInstance().getToken();
        param[0] = cmd1;
        param[1] = cmd2;
        param[2] = len;
        replace(param, 3, data);
        replace(param, 3 + len, token);
        // The padding fills what is left of the 16 bytes: with 1 data byte, 3 + 1 + 4 leaves 8
        // bytes of 0x30. The layout fits only when data is at most 9 bytes; longer data makes the
        // padding length negative.
        byte[] padding = genPadding(13 - len - 4);
        replace(param, (3 + len + 4), padding);
        return param;
    }


    public byte[] genPadding(int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = 0x30;
        }
        return bytes;
    }

    /**
     * 替换
     *
     * @param t     目标数组
     * @param index 起始位置
     * @param s     源数组
     */
    private void replace(byte[] t, int index, byte[] s) {
        if (t.length > 0 && (index < t.length) && (index + s.length <= t.length)) {
            for (int i = 0; i < s.length; i++) {
                param[i + index] = s[i];
            }
        }
    }


    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

}
