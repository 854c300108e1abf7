/*
 * Picks the Bluetooth send manager for a unit type, using the same substring tests in the same
 * order as BlueCommitFactory. A type that yields a command builder there therefore also yields a
 * sender here. Empty, null or unmatched types log an error and give null.
 */
package com.lorvalix.sharecar.manager;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.bj.BJSendManager;
import com.lorvalix.sharecar.bt.BTSendManager;
import com.lorvalix.sharecar.bv50.V50SendManager;

public class BlueSendFactory {

    public static BlueSendManager create(final String unitType) {
        if (!TextUtils.isEmpty(unitType)) {
            if (unitType.contains(SCSDKInfo.UNIT_TYPE_BJ)) {
                return BJSendManager.getInstance();
            } else if (unitType.contains(SCSDKInfo.UNIT_TYPE_BT)) {
                return BTSendManager.getInstance();
            } else if (unitType.contains(SCSDKInfo.UNIT_TYPE_V50)) {
                return V50SendManager.getInstance();
            } else {
                Log.e("BlueSendFactory", "unitType no exist");
                return null;
            }
        } else {
            Log.e("BlueSendFactory", "unitType is null");
            return null;
        }
    }

}
