/*
 * Decodes a raw reply from the car into a Response. In '|'-separated text, the fourth field is the
 * sign that should echo the command code, and a status whose first character is "0" means success.
 * If the text also holds comma-separated fields, the third one is read as hex, and single bits of
 * it become door, lock and trunk flags in a ResponseCarState. hexString2binaryString does the
 * hex-to-bit expansion for that step.
 */
package com.lorvalix.sharecar.bj;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.vo.Response;
import com.lorvalix.sharecar.vo.ResponseCarState;

public class BJResponse extends Response {
    private byte[] data;
    private String sign;
    private boolean success;//true 成功，false失败
    @Override
    public byte[] getData() {
        return new byte[0];
    }

    @Override
    public String getSign() {
        return sign;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public static BJResponse parse(byte[] data) {
        BJResponse response = new BJResponse();
        response.setData(data);
        // Bytes are decoded with the platform default charset. An empty result leaves success
        // false and sign null.
        String result = new String(data);
        Log.v("tracy","result="+result);
        if (!TextUtils.isEmpty(result)){
            // Example: "a|b|c|61|0x" splits into five fields, so sign is "61" and the status "0x"
            // is cut to "0", giving success true. Fewer than five fields leave both at their
            // defaults.
            if(result.contains("|")) {
                String[] array = result.split("\\|");
                if(array!=null&&array.length>=5){
                    response.setSign(array[3]);
                    String status = String.valueOf(array[4]);
                    if(status.length()>1){
                        status=String.valueOf(status.charAt(0));
                    }
                    response.setSuccess("0".equalsIgnoreCase(status));
                }
            }else{
                response.setSuccess(false);
            }

            // This check runs independently of the '|' branch, so a single reply can set both
            // sign/status and the car state.
            if(result.contains(",")){//响应获取状态数据
                String[] array = result.split(",");
                if(array.length>=3){
                    String str=array[2];
                    // An odd-length field yields null and skips the state. A non-hex character
                    // makes Integer.parseInt throw NumberFormatException out of parse.
                    String temp=hexString2binaryString(str);
                    Log.v("tracy","binaryString="+temp);
                    if (!TextUtils.isEmpty(temp)) {
                        char[] b = temp.toCharArray();
                        if (b.length >= 17) {
                            ResponseCarState carState=new ResponseCarState();
                            // Bit indexes count from the left of the expanded string, four per hex
                            // digit: 16-19 are the fifth digit and 14-15 the low bits of the
                            // fourth. Example: field "00001000" gives bits 16-19 = 0001, so
                            // lockClose, doorClose, rfDoorClose, and both lbDoorClose and
                            // rbDoorClose (which share bit 16) are true, and bits 14-15 = 00 make
                            // lfDoorClose and trunkClose true.
                            carState.lockClose="1".equalsIgnoreCase(String.valueOf(b[19]));
                            carState.doorClose="0".equalsIgnoreCase(String.valueOf(b[18]));
                            carState.rfDoorClose="0".equalsIgnoreCase(String.valueOf(b[17]));
                            carState.lbDoorClose=carState.rbDoorClose="0".equalsIgnoreCase(String.valueOf(b[16]));
                            carState.lfDoorClose="0".equalsIgnoreCase(String.valueOf(b[15]));
                            carState.trunkClose="0".equalsIgnoreCase(String.valueOf(b[14]));
                            response.setCarState(carState);
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * 十六进制转二进制
     */
    public static String hexString2binaryString(String hexString) {
        // Input must be non-null and of even length, or the method returns null. Upper- and
        // lower-case digits both parse.
        if (hexString == null || hexString.length() % 2 != 0)
            return null;
        String bString = "", tmp;
        for (int i = 0; i < hexString.length(); i++) {
            // Prepending four zeros and keeping the last four characters pads each digit to
            // exactly four bits. Digit 1 gives "00001" and keeps "0001", so "A1" becomes "1010" +
            // "0001" = "10100001".
            tmp = "0000"
                    + Integer.toBinaryString(Integer.parseInt(hexString
                    .substring(i, i + 1), 16));
            bString += tmp.substring(tmp.length() - 4);
        }
        return bString;
    }


}
