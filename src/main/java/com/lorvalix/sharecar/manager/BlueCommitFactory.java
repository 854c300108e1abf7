/*
 * Picks the command builder for a unit type by substring match and returns the shared instance of
 * that family's builder. An empty, null or unmatched type logs an error and gives null.
 */
package com.lorvalix.sharecar.manager;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.bj.BJCommitHelper;
import com.lorvalix.sharecar.bt.BTCommitHelper;
import com.lorvalix.sharecar.bv50.V50CommitHelper;

public class BlueCommitFactory {

    public static CommitHelper create(final String unitType) {
        if (!TextUtils.isEmpty(unitType)) {
            // The tests run in the order BJ, BT, V50, so "BJ-BT" resolves to BJ and "XV50"
            // resolves to V50.
            if (unitType.contains(SCSDKInfo.UNIT_TYPE_BJ)) {
                return BJCommitHelper.getInstance();
            } else if (unitType.contains(SCSDKInfo.UNIT_TYPE_BT)) {
                return BTCommitHelper.getInstance();
            } else if (unitType.contains(SCSDKInfo.UNIT_TYPE_V50)) {
                return V50CommitHelper.getInstance();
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
