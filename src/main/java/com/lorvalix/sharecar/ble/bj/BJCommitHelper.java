/*
 * Builds BJ command objects and the encrypted text they carry. Each getter wraps one command code
 * from BJCommit in a new BJCommit. That constructor calls back into genCmd on this shared
 * singleton to produce the ciphertext, so the plain text and its encryption are made in one place.
 */
package com.lorvalix.sharecar.ble.bj;

import com.lorvalix.bluetooth.library.utils.BluetoothLog;
import com.lorvalix.sharecar.ble.BleCommitHelper;
import com.lorvalix.sharecar.utils.RSAUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BJCommitHelper extends BleCommitHelper {

    private static BJCommitHelper instance = null;

    private BJCommitHelper() {

    }

    public static BJCommitHelper getInstance() {
        if (instance == null) {
            synchronized (BJCommitHelper.class) {
                if (instance == null) {
                    instance = new BJCommitHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public BJCommit getFindCar(byte[] priKey) {
        return new BJCommit(priKey, BJCommit.COM_FIND_CAR);
    }

    @Override
    public BJCommit getCarState(byte[] priKey) {
        return new BJCommit(priKey, BJCommit.COM_GET_STATE);
    }

    @Override
    public BJCommit getOpenDoor(byte[] priKey) {
        return new BJCommit(priKey, BJCommit.COM_OPEN_DOOR);
    }

    @Override
    public BJCommit getCloseDoor(byte[] priKey) {
        return new BJCommit(priKey, BJCommit.COM_CLOSE_DOOR);
    }

    /**
     * Builds "<seconds>|013|S|00000000|<cmd>" and encrypts it with RSAUtils.encryptPriKey, passing
     * priKey as a string. Seconds are counted from 2000-01-01 00:00:00 in the default time zone to
     * one calendar month after now. Dividing by 1000 drops the milliseconds. For the open-door
     * code the plain text ends in "|82". Any exception, such as a failed parse or encryption, is
     * printed and null is returned.
     */
    public String genCmd(String priKey, String cmd) {

        Calendar now = Calendar.getInstance();
        now.add(Calendar.MONTH, 1);
        String start = "2000-01-01 00:00:00";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long startTime = formatter.parse(start).getTime();
            long dis = now.getTimeInMillis() - startTime;
            BigDecimal bd = new BigDecimal(dis / 1000);
            long disLong = bd.longValue();
            String comString = disLong + "|013|S|00000000|" + cmd;
            BluetoothLog.d("ComString：" + comString);
            String enComString = RSAUtils.encryptPriKey(comString, priKey);
            BluetoothLog.d("enComString：" + enComString);
            return enComString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
