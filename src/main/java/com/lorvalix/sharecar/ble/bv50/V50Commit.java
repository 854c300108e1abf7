/*
 * Builds one 16-byte V50 command frame from two command bytes, a length byte, the data, the
 * four-byte token from V50DataUtil, and '0' padding.
 */
package com.lorvalix.sharecar.ble.bv50;

import com.lorvalix.sharecar.vo.BlueCommit;

public class V50Commit extends BlueCommit {

    public static final int size = 16;
    private byte cmd1;
    private byte cmd2;
    private byte len;
    private byte[] data = new byte[len];
    private byte[] token = new byte[4];
    private byte[] param = new byte[size];
    private String resultTag;

    public V50Commit(int cmd1, int cmd2, byte[] data) {
        super();
        this.cmd1 = (byte)cmd1;
        this.cmd2 = (byte)cmd2;
        len = (byte)data.length;
        this.data = data;
        token = V50DataUtil.getInstance().getToken();
        // The sign is cmd1 followed by cmd2 + 1, both in decimal. For example, 0x06 0x01 gives
        // "62", the sign a reply with cmd2 + 1 reports.
        resultTag = this.cmd1 + "" + (this.cmd2 + 1);
    }

    @Override
    public String getSign() {
        return resultTag;
    }

    @Override
    public byte[] getCommit() {
        // The token is re-read here, so a commit created before connect stored the token still
        // goes out with the current one.
        token = V50DataUtil.getInstance().getToken();

        param[0] = cmd1;
        param[1] = cmd2;
        param[2] = len;
        replace(param, 3, data);
        replace(param, 3 + len, token);
        // For 1 data byte, the header fills bytes 0..2, the data byte 3, the token 4..7, and 13 -
        // 1 - 4 = 8 pad bytes fill 8..15. Data therefore fits only up to 9 bytes.
        byte[] padding = genPadding(13 - len - 4);
        replace(param, 3 + len + 4, padding);
        return param;
    }

    public byte[] genPadding(int len) {
        byte[] bb = new byte[len];
        for (int i = 0; i < len; i++) {
            bb[i] = '0';
        }
        return bb;
    }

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
