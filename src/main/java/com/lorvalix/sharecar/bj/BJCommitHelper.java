/*
 * Singleton factory that builds BJCommit objects for the find-car, state, open-door and close-door
 * commands, each passing its command code as the sign. genCmd is the shared encoder that BJCommit
 * calls from its constructor: it prefixes the code with a seconds count and fixed fields, then
 * encrypts the text with the private key.
 */
package com.lorvalix.sharecar.bj;

import com.lorvalix.bluetooth.library.utils.BluetoothLog;
import com.lorvalix.sharecar.manager.CommitHelper;
import com.lorvalix.sharecar.utils.RSAUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BJCommitHelper extends CommitHelper {
    private static BJCommitHelper instance = null;

    private BJCommitHelper() {

    }

    /**
     * Creates the single instance on the first call. The second null check inside the lock stops
     * two threads that both saw null from each creating one.
     */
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
     * 加密指令
     *
     * @param priKey 私钥
     * @param status 指令
     */
    public String genCmd(String priKey, String status) {

        // The timestamp is the current time moved forward one calendar month.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 1);

        String datestr = "2000-01-01 00:00:00";
        // Any parse or encryption exception is printed and the method returns null, which leaves
        // BJCommit without a command.
        String enComString = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The reference string is parsed in the device's default time zone, so the count runs
            // from local midnight at the start of 2000.
            long longTime = sdf.parse(datestr).getTime();

            // Example: if now plus a month lies 86,400,000 ms after that instant, disLong is
            // 86400, and for the find-car code comString is "86400|013|S|00000000|67".
            long dis = cal.getTimeInMillis() - longTime;
            BigDecimal bd = new BigDecimal(dis / 1000);
            long disLong = bd.longValue();
            String comString = disLong + "|013|S|00000000|" + status;

            BluetoothLog.d("ComString：" + comString);

            enComString = RSAUtils.encryptPriKey(comString, priKey);

            BluetoothLog.d("enComString：" + enComString);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return enComString;
    }
}
