package com.lorvalix.sharecar.vo;

import com.lorvalix.sharecar.ble.bt.BTDataUtil;

/**
 *     This is a command object.
 *
 *
 *     Param, also know as the command, is 16 bytes with the following model.
 *         1 byte        1 byte       1 byte          len byte        4 byte      (13 - len - 4) byte
 *         cmd1          cmd2         data length       data           token      padding
 *
 *     token:
 *       4 bytes token, token[0], token[1], token[2], token[3]
 *
 *     padding:
 *       filled with 0x30 bytes
 */
public class Commit {

    public static final int size = 16;

    // result tag of the find car command
    public static final String TAG_COM_FIND_CAR = "510";

    // sub command 1
    private byte cmd1;

    // sub command 2
    private byte cmd2;

    // data length byte
    private byte len;

    // command data
    private byte[] data = new byte[len];

    // 4 bytes token
    private byte[] token = new byte[4];

    // 16 bytes param
    private byte[] param = new byte[size];

    // result tag
    private String resultTag;

    public Commit(int cmd1, int cmd2, byte[] data) {

        this.cmd1 = (byte)cmd1;
        this.cmd2 = (byte)cmd2;
        this.len = (byte)data.length;
        this.data = data;
        this.token = BTDataUtil.getInstance().getToken();

        // Bytes print as signed decimals, so cmd1 6, cmd2 1 give "62", and cmd1 5, cmd2 9 give
        // "510".
        this.resultTag = this.cmd1 + ""+ (this.cmd2+1);
    }

    /**
     * @return
     *     the token command, cmd1 6, cmd2 1, result tag "62"
     * */
    public static Commit getTokenCom() {
        return new Commit(6, 1, new byte[]{1});
    }


    public byte[] getData() {
        return data;
    }

    /**
     * @return
     *     the tag expected for the reply: cmd1 followed by cmd2 + 1
     * */
    public String getTag() {

        return resultTag;
    }

    public byte[] getParam() {
        // The token is fetched on every call, so the param carries the current token, not the one
        // read at construction.
        token = BTDataUtil.getInstance().getToken();

        param[0] = this.cmd1;
        param[1] = this.cmd2;
        param[2] = this.len;
        replace(param, 3, data);
        replace(param, 3+len, token);

        // Padding fills the rest: 13 - len - 4 = 9 - len bytes, so data over 9 bytes gives a
        // negative size and throws. One data byte gives 3 + 1 + 4 + 8 = 16.
        byte[] padding = genPadding(13 - len - 4);
        replace(param, 3+len+4, padding);

        // The same array is refilled and returned each time.
        return param;
    }

    // the padding is filled with ASCII '0'
    public byte[] genPadding(int len) {
        byte[] bs = new byte[len];

        for (int i = 0; i < len; i++) {
            bs[i] = 0x30;
        }
        return bs;
    }


    public void replace(byte[] org, int pi, byte[] to) {
        // Copies nothing when to would not fit at pi.
        if (org.length > 0 && pi < org.length && pi+to.length <= org.length) {
            for (int i = 0; i < to.length; i++) {
                param[i + pi] = to[i];
            }
        }
    }


    // sub bytes data, [begin, begin + count)
    public static byte[] subBytes(byte[] org, int begin, int count) {
        byte[] newBytes = new byte[count];
        System.arraycopy(org, begin, newBytes, 0, count);
        return newBytes;
    }
}
