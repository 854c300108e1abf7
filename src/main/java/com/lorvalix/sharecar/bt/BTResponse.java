/*
 * Decodes a decrypted 16-byte reply. Byte 0 is the command, byte 1 the type and byte 2 the data
 * length, followed by the data. When a reply passes isSuccess and carries the car-state sign, the
 * flag bits of its first one or two data bytes are unpacked into a ResponseCarState. The class
 * also reports whether a frame is a 0xCB confirmation and whether that confirmation accepts a
 * given command's key.
 */
package com.lorvalix.sharecar.bt;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.vo.Response;
import com.lorvalix.sharecar.vo.ResponseCarState;

public class BTResponse extends Response {

    private static final byte headTag = (byte) 0xCB;// 接口返回包头
    private static final int size = 16;
    private byte[] result = new byte[size];
    private byte cmd1;// 收、发指令
    private byte cmd2;// 指令类型
    private byte len;// 返回数据长度
    private byte[] data;// 返回数据

    public String getSign() {
        // A reply with cmd1 2 and cmd2 2 gives "22", the same text as the car-state command's tag,
        // which is 2 followed by 1 + 1.
        return cmd1 + "" + cmd2;
    }

    public byte[] getData() {
        return data;
    }

    public static BTResponse parse(byte[] result) {
        BTResponse response = new BTResponse();
        response.result = result;
        response.cmd1 = result[0];
        response.cmd2 = result[1];
        response.len = result[2];
        // Clamps the length to the bytes available: a length byte of 20 with a 16-byte input
        // copies 13 bytes. A length byte above 0x7F is negative as a Java byte, so it copies 0
        // bytes.
        int count = Math.max(0, Math.min(response.len, result.length - 3));
        response.data = new byte[count];
        System.arraycopy(result, 3, response.data, 0, count);
        if (response.isSuccess()) {
            String sign = response.getSign();
            // The car-state commit is built here only to get its sign for comparison; its key
            // argument does not affect the sign.
            String signFromCmd = BTCommitHelper.getInstance().getCarState(BTDataUtil.getInstance().getPassword()).getSign();
            if (TextUtils.equals(sign, signFromCmd)) {
                Log.v("ShareCar", response.getSign());
                ResponseCarState state = new ResponseCarState();
                byte flag = response.getData()[0];
                // Bits are numbered from the least significant bit, so bit 7 is the top bit of the
                // first data byte.
                state.lockClose = getBit(flag, 7);
                state.lfDoorClose = getBit(flag, 6);
                state.accOpen = getBit(flag, 5);
                state.oilClose = getBit(flag, 4);
                state.controlEff = getBit(flag, 3);
                state.block = getBit(flag, 2);
                // The last two door bits are inverted: a set bit means that door is open.
                state.lbDoorClose = !getBit(flag, 1);
                state.rfDoorClose = !getBit(flag, 0);
                if (response.getData().length > 1) {
                    byte flag2 = response.getData()[1];
                    state.rbDoorClose = !getBit(flag2, 7);
                    state.lfWindowClose = getBit(flag2, 6);
                    state.lbWindowClose = getBit(flag2, 5);
                    state.rfWindowClose = getBit(flag2, 4);
                    state.rbWindowClose = getBit(flag2, 3);
                    state.trunkClose = !getBit(flag2, 2);
                    // doorClose is only computed when a second flag byte is present; otherwise it
                    // keeps its default value.
                    state.doorClose = state.lbDoorClose && state.lfDoorClose && state.rbDoorClose && state.rfDoorClose;
                }
                state.setResult(result);
                response.setCarState(state);
            }
        }
        return response;
    }

    public boolean isConfirmResult() {
        return result[0] == headTag;
    }

    public boolean isSecretKeyCorrect(BTCommit commits) {
        String commitsTag = commits.getSign();
        // In a confirmation frame, bytes 1 and 2 echo the command and type. They are formatted
        // like BTCommit.getSign, so a frame CB 05 09 gives "510" and matches find-car.
        String resultTag = result[1] + "" + (result[2] + 1);
        // Byte 4 equal to 0x00 means the key was accepted.
        byte isCorrect = result[4];
        return TextUtils.equals(commitsTag, resultTag) && isCorrect == (byte) 0x00;
    }

    @Override
    public boolean isSuccess() {
        byte[] data = getData();
        // Empty or null data is a failure, and so is a first data byte of 0x01 or 0xFF; any other
        // first byte counts as success.
        return data != null && data.length > 0 && data[0] != 0x01 && data[0] != (byte) 0xff;
    }

    private static boolean getBit(byte num, int i) {
        // The shift sign-extends negative bytes, but & 1 keeps only bit i, so results for i in
        // 0..7 are exact.
        return ((num >> i) & 1) == 1;
    }

}
