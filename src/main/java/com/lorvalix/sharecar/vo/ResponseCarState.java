/*
 * Car state snapshot whose public flags start closed and locked. parseNetData builds one from a
 * status string through DevicesStatusNew, overwriting only the fields that the parsed status
 * supplies. toString renders a multi-line Chinese summary, and raw result bytes can be kept
 * alongside. Callers read and write the fields directly.
 */
package com.lorvalix.sharecar.vo;

import android.text.TextUtils;

import com.lorvalix.sharecar.net.DevicesStatusNew;

public class ResponseCarState {

    /**
     * These closed defaults stay in effect for every field that parseNetData does not overwrite.
     */
    public boolean lockClose = true;
    public boolean doorClose = true;
    public boolean accOpen;
    public boolean oilClose;
    public boolean controlEff;

    public String latitude;

    public String longitude;

    public boolean block;
    public boolean lfDoorClose = true;
    public boolean rfDoorClose = true;
    public boolean lbDoorClose = true;
    public boolean rbDoorClose = true;
    public boolean lfWindowClose = true;
    public boolean rfWindowClose = true;
    public boolean lbWindowClose = true;
    public boolean rbWindowClose = true;
    public boolean trunkClose = true;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(lockClose ? "车门关锁" : "车门开锁").append(" | ").append(doorClose ? "全部门关" : "有车门开").append("\n");
        sb.append(lfDoorClose ? "左前门关" : "左前门开").append(" | ").append(rfDoorClose ? "右前门关" : "右前门开").append("\n");
        sb.append(lbDoorClose ? "左后门关" : "左后门开").append(" | ").append(rbDoorClose ? "右后门关" : "右后门开").append("\n");
        sb.append(trunkClose ? "后备箱关" : "后备箱开").append(" | ").append(oilClose ? "油电关" : "油电开");
        // Coordinates appear, longitude first, only when latitude is non-empty.
        if (!TextUtils.isEmpty(latitude)) {
            sb.append("\n").append("经纬度:" + longitude + "," + latitude);
        }
        return sb.toString();
    }

    private byte[] result;

    public void setResult(byte[] result) {
        this.result = result;
    }

    public byte[] getResult() {
        return result;
    }

    /**
     * Null, empty or unreadable input returns the default state with everything closed and no
     * coordinates.
     */
    public static ResponseCarState parseNetData(String ret) {
        ResponseCarState state = new ResponseCarState();
        if (TextUtils.isEmpty(ret)) {
            return state;
        }
        DevicesStatusNew status = DevicesStatusNew.parse(ret);
        // If parsing yields null, the fresh default state is returned unchanged.
        if (status != null) {
            state.latitude = status.latitude;
            state.longitude = status.longitude;
            // Only ignition status 0 counts as oil and power cut; any other value reads as open.
            state.oilClose = status.ignitionStatus == 0;
            // Only lock status 1 counts as locked, so 0 or any other value means unlocked.
            state.lockClose = status.lockStatus == 1;
            // With no door entries, every door flag and doorClose keep their closed defaults.
            if (status.doorStatus != null && status.doorStatus.size() > 0) {
                // 1 左前门, 2 右前门, 3 左后门, 4 右后门, 5 后备箱
                for (DevicesStatusNew.DoorStatus door : status.doorStatus) {
                    if (door.door == 1) {
                        // Status 0 means closed and anything else open; unknown door numbers are
                        // skipped, and a later entry for the same door overrides an earlier one.
                        state.lfDoorClose = door.status == 0;
                    } else if (door.door == 2) {
                        state.rfDoorClose = door.status == 0;
                    } else if (door.door == 3) {
                        state.lbDoorClose = door.status == 0;
                    } else if (door.door == 4) {
                        state.rbDoorClose = door.status == 0;
                    } else if (door.door == 5) {
                        state.trunkClose = door.status == 0;
                    }
                }
                // The trunk is left out here: if only door 5 reports status 1, trunkClose becomes
                // false while doorClose stays true.
                state.doorClose = state.lfDoorClose && state.rfDoorClose && state.lbDoorClose && state.rbDoorClose;
            }
        }
        return state;
    }

}
