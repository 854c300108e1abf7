/*
 * Picks the singleton send manager for a unit type by substring match, testing BJ, then BT, then
 * V50. An empty or unmatched type gets an error log and a null, so callers must check the result.
 */
package com.lorvalix.sharecar.ble;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.ble.bj.BJSendManager;
import com.lorvalix.sharecar.ble.bt.BTSendManager;
import com.lorvalix.sharecar.ble.bv50.V50SendManager;

public class BleSendFactory {
    public static BleSendManager create(String unitType){
        if(!TextUtils.isEmpty(unitType)) {
            // The tests run in order, so a type containing several markers, such as "BJ-V50", gets
            // the BJ manager.
            if(unitType.contains("BJ")){
                return BJSendManager.getInstance();
            }else if(unitType.contains("BT")){
                return BTSendManager.getInstance();
            }else if(unitType.contains("V50")){
                return V50SendManager.getInstance();
            }else {
                Log.e("BleSendFactory","unitType no exist");
                return null;
            }
        }else {
            Log.e("BleSendFactory","unitType is null");
            return null;
        }

    }
}
