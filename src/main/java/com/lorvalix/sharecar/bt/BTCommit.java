/*
 * Builds the 16-byte plaintext frame for one Bluetooth command: command byte, type byte, parameter
 * length, the parameters, the current 4-byte token from BTDataUtil, then 0x30 padding up to 16
 * bytes. getSign returns the tag that a matching reply is expected to carry. That tag is the
 * decimal text of cmd1 followed by cmd2 + 1. getCommit reads the token again each time it runs, so
 * a commit built before the token was fetched still sends the newest one.
 */
package com.lorvalix.sharecar.bt;

import com.lorvalix.sharecar.vo.BlueCommit;

/**
 * 发送指令
 */

public class BTCommit extends BlueCommit {

    /**
     * Reply tag of the find-car command: cmd1 5 and cmd2 9 give "5" + "10" = "510".
     */
    public static final String TAG_COM_FIND_CAR = "510";// 寻车

    public static final int size = 16;

    private byte cmd1;//收、发指令
    private byte cmd2;//指令类型
    private byte len;// 控车参数长度，包长16
    /**
     * len is still 0 when this initializer runs, so this array is empty until the constructor
     * replaces it.
     */
    private byte[] data = new byte[len];// 参数
    private byte[] token = new byte[4];// 令牌
    private byte[] param = new byte[size];
    private String resultTag;

    public BTCommit(int cmd1, int cmd2, byte[] data) {
        super();
        this.cmd1 = (byte) cmd1;
        this.cmd2 = (byte) cmd2;
        this.len = (byte) data.length;
        this.data = data;
        this.token = BTDataUtil.getInstance().getToken();
        // Example: the token request (0x06, 0x01) gives "6" + "2" = "62".
        this.resultTag = this.cmd1 + "" + (this.cmd2 + 1);
    }

    public static BTCommit getTokenCom() {
        return new BTCommit(0x06, 0x01, new byte[]{0x01});
    }

    @Override
    public String getSign() {
        return resultTag;
    }

    @Override
    public byte[] getCommit() {
        // The token is fetched here rather than reused from the constructor, so the frame carries
        // whatever connect last stored.
        token = BTDataUtil.getInstance().getToken();
        param[0] = cmd1;
        param[1] = cmd2;
        param[2] = len;
        this.replace(param, 3, data);
        this.replace(param, 3 + len, token);
        // Header 3 + data len + token 4 + padding must total 16, hence 13 - len - 4. With one data
        // byte: 3 + 1 + 4 = 8 used and 8 padding bytes. Data must be at most 9 bytes so the
        // padding length stays non-negative.
        byte[] padding = genPadding(13 - len - 4);
        this.replace(param, 3 + len + 4, padding);

        return param;
    }

    // 补充填充字节，固定为0x30
    public byte[] genPadding(int len) {
        byte[] padding = new byte[len];
        for (int i = 0; i < len; ++i) {
            padding[i] = 0x30;
        }

        return padding;
    }

    /**
     * If s would run past the end of t, the copy is skipped silently. The bytes are written into
     * param; every caller passes param as t.
     */
    private void replace(byte[] t, int index, byte[] s) {
        if (t.length <= 0 || index >= t.length || index + s.length > t.length)
            return;
        for (int i = 0; i < s.length; ++i)
            param[i + index] = s[i];
    }

    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

}
