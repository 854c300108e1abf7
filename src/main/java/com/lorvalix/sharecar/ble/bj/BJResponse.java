/*
 * Turns the text reply from a BJ vehicle into a Response. Pipe-separated fields give the sign and
 * the status. An optional comma-separated hex field is expanded to bits, and fixed bit positions
 * become a ResponseCarState. BJSendManager parses the joined notification bytes here and then
 * checks the sign and success flag against the command it sent.
 */
package com.lorvalix.sharecar.ble.bj;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.vo.Response;
import com.lorvalix.sharecar.vo.ResponseCarState;

public class BJResponse extends Response {

    private boolean success;
    private String sign;
    private byte[] data;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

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

    /**
     * The success flag starts false and the sign starts null. They stay that way for an empty
     * reply, a reply without "|", or one with fewer than five pipe fields.
     */
    public static BJResponse parse(byte[] bytes) {
        BJResponse bjResponse = new BJResponse();
        bjResponse.setData(bytes);
        String result = new String(bytes);
        Log.v("tracy", "result=" + result);
        if (!TextUtils.isEmpty(result)) {
            //success
            if (result.contains("|")) {
                String[] split = result.split("\\|");
                if (split != null && split.length >= 5) {
                    bjResponse.setSign(split[3]);
                    // Only the first character of field 4 is read, so a status such as "0,1A2B"
                    // still counts as success. For "x|y|z|82|0" the sign is "82" and the reply
                    // succeeds.
                    String status = String.valueOf(split[4]);
                    if (status.length() > 1)
                        status = String.valueOf(status.charAt(0));
                    bjResponse.setSuccess("0".equalsIgnoreCase(status));
                }
            } else {
                bjResponse.setSuccess(false);
            }

            // The third comma field is read as hex, four bits per character. Bits 14 to 19 come
            // from characters 3 and 4. For "00001A", character 4 is '1', which gives 0001. That
            // makes lockClose true (bit 19 is 1) and the door, right-front and rear doors closed
            // (bits 18 to 16 are 0).
            if (result.contains(",")) {
                String[] split = result.split(",");
                if (split.length >= 3) {
                    String s = split[2];
                    String binaryString = hexString2binaryString(s);
                    Log.v("tracy", "binaryString=" + binaryString);
                    if (!TextUtils.isEmpty(binaryString)) {
                        char[] b = binaryString.toCharArray();
                        // Fewer than 20 bits, meaning fewer than five hex characters, or an odd
                        // length that makes the helper return null, leaves no car state set.
                        if (b.length >= 20) {

                            ResponseCarState carState = new ResponseCarState();
                            carState.lockClose = "1".equalsIgnoreCase(String.valueOf(b[19]));
                            carState.doorClose = "0".equalsIgnoreCase(String.valueOf(b[18]));
                            carState.rfDoorClose = "0".equalsIgnoreCase(String.valueOf(b[17]));
                            carState.lbDoorClose = carState.rbDoorClose = "0".equalsIgnoreCase(String.valueOf(b[16]));
                            carState.lfDoorClose = "0".equalsIgnoreCase(String.valueOf(b[15]));
                            carState.trunkClose = "0".equalsIgnoreCase(String.valueOf(b[14]));

                            bjResponse.setCarState(carState);

                        }
                    }
                }
            }
        }
        return bjResponse;
    }

    /**
     * Each hex character becomes its binary value, left-padded with zeros to four digits, so "1A"
     * gives "00011010". A null or odd-length input returns null. A character that is not hex makes
     * Integer.parseInt throw.
     */
    public static String hexString2binaryString(String hexString) {
        if (hexString == null || hexString.length() % 2 != 0)
            return null;
        String bString = "", tmp;
        for (int i = 0; i < hexString.length(); i++) {
            tmp = "0000" + Integer.toBinaryString(Integer.parseInt(hexString.substring(i, i + 1), 16));
            bString += tmp.substring(tmp.length() - 4);
        }
        return bString;
    }

}
