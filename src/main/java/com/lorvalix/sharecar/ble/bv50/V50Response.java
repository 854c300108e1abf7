/*
 * Parses a decrypted 16-byte V50 frame into command bytes, a length and data, and for a car-state
 * reply also fills a ResponseCarState.
 */
package com.lorvalix.sharecar.ble.bv50;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.vo.Response;
import com.lorvalix.sharecar.vo.ResponseCarState;

public class V50Response extends Response {

    private static final int size = 16;
    private byte[] result = new byte[size];
    private byte cmd1, cmd2, len;
    private byte[] data;

    @Override
    public String getSign() {
        // Unlike V50Commit, the sign uses cmd2 as received. A reply 0x06 0x02 gives "62", the key
        // a token request is filed under.
        return cmd1 + "" + cmd2;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    /**
     * 解析数据，设置内容
     */
    public static V50Response parse(byte[] result) {
        V50Response response = new V50Response();
        response.result = result;
        response.cmd1 = result[0];
        response.cmd2 = result[1];
        response.len = result[2];
        // A length below zero or beyond the bytes after the header becomes 0, keeping the copy in
        // bounds; for 16 bytes the limit is 13.
        if (response.len < 0 || response.len > result.length - 3) {
            response.len = 0;
        }
        response.data = new byte[response.len];
        System.arraycopy(result, 3, response.data, 0, response.len);

        // A car-state reply has 6 data bytes and sign "515", the sign getCarState builds from 0x05
        // 0x0E. A byte equal to 1 means closed, and doorClose needs all four doors.
        if (response.len == 6 && TextUtils.equals(response.getSign() , V50CommitHelper.getInstance().getCarState(V50DataUtil.getInstance().getPassword()).getSign())) {
            Log.v("ShareCar", response.getSign());


            ResponseCarState carState = new ResponseCarState();
            byte[] b = response.getData();
            carState.lockClose = b[0] == 1;
            carState.lfDoorClose = b[1] == 1;
            carState.rfDoorClose = b[2] == 1;
            carState.lbDoorClose = b[3] == 1;
            carState.rbDoorClose = b[4] == 1;
            carState.trunkClose = b[5] == 1;

            carState.doorClose = carState.lfDoorClose && carState.rfDoorClose && carState.lbDoorClose && carState.rbDoorClose;
            carState.setResult(result);
            response.setCarState(carState);
        }
        return response;
    }

    /**
     * 是否成功
     */
    @Override
    public boolean isSuccess() {
        // Length 1 is a status byte, where 0 means success. Longer data counts as success, and
        // length 0, including a clamped length, as failure.
        if (len == 1) {
            return data[0] == 0;
        } else if (len > 1) {
            return true;
        } else {
            return false;
        }
    }
}
