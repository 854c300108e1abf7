/*
 * Maps a unit type string to the singleton command builder for that car unit, or returns null and
 * logs an error when the type is empty or matches none of the known types.
 */
package com.lorvalix.sharecar.ble;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.ble.bj.BJCommitHelper;
import com.lorvalix.sharecar.ble.bt.BTCommitHelper;
import com.lorvalix.sharecar.ble.bv50.V50CommitHelper;

public class BleCommitFactory {

    /**
     * 获取设备命令操作对象
     */
    public static BleCommitHelper create(String unitType) {
        if (TextUtils.isEmpty(unitType)) {
            Log.e("BleSendFactory", "unitType is null");
            return null;
        }

        // Matching is by substring and in this order, so a type containing several markers gets
        // the first match; "BJ-V50" gives BJCommitHelper.
        if (unitType.contains("BJ")){
            return BJCommitHelper.getInstance();
        }
        if (unitType.contains("BT")) {
            return BTCommitHelper.getInstance();
        }
        if (unitType.contains("V50")) {
            return V50CommitHelper.getInstance();
        }
        Log.e("BleSendFactory", "unitType no exist");
        return null;
    }
}
