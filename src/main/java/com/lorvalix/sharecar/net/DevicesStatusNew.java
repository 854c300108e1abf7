/*
 * Turns the JSON body of a device-status reply into a plain object with public fields. parse reads
 * five integer flags, the raw data string and a door array, and splits a coordinate pair out of
 * the raw string. Empty input yields an object with every field at its default. Any JSON error
 * yields null, so callers must check for null before reading fields.
 */
package com.lorvalix.sharecar.net;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备当前状态实体
 */
public class DevicesStatusNew {

    public int lockStatus; // 锁定状态
    public int doorLockStatus; // 车门锁定状态 1 已锁 2、3 已开 4 门未关闭
    public int ignitionStatus; // 点火状态 1 开启 0 关闭
    public int engine;
    public int bonnet; // 引擎盖状态
    public List<DoorStatus> doorStatus;
    public String originalData; // 原始数据，'#' 之后为 "经度,纬度"
    public String longitude; // 经度
    public String latitude; // 纬度


    /**
     * One entry of the doorStatus array: which door it is and its state code, both copied as
     * integers.
     */
    public static class DoorStatus {
        public int status;
        public int door;
    }

    /**
     * Required keys are read with getInt, getString and getJSONArray. A reply missing any of them,
     * or holding a non-numeric flag, makes the whole parse return null rather than a partial
     * object.
     */
    public static DevicesStatusNew parse(String data) {

        DevicesStatusNew devicesStatus = new DevicesStatusNew();

        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                devicesStatus.doorLockStatus = jsonObject.getInt("doorLockStatus");
                devicesStatus.ignitionStatus = jsonObject.getInt("ignitionStatus");
                devicesStatus.engine = jsonObject.getInt("engine");
                devicesStatus.lockStatus = jsonObject.getInt("lockStatus");
                devicesStatus.bonnet = jsonObject.getInt("bonnet");

                devicesStatus.originalData = jsonObject.getString("originalData");

                if (!TextUtils.isEmpty(devicesStatus.originalData) && devicesStatus.originalData.contains("#")) {
                    // Takes everything after the first '#'. For example "x#116.3,39.9" gives info
                    // "116.3,39.9", longitude "116.3" and latitude "39.9". With no comma both stay
                    // null, and with extra commas latitude keeps the rest.
                    String info = devicesStatus.originalData.substring(devicesStatus.originalData.indexOf("#") + 1);
                    if (info.contains(",")) {
                        devicesStatus.longitude = info.substring(0, info.indexOf(","));
                        devicesStatus.latitude = info.substring(info.indexOf(",") + 1, info.length());
                    }
                }

                JSONArray doorStatusArr = jsonObject.getJSONArray("doorStatus");

                // An empty array leaves doorStatus null, not an empty list.
                if (doorStatusArr != null && doorStatusArr.length() > 0) {

                    devicesStatus.doorStatus = new ArrayList<>();

                    for (int i = 0; i < doorStatusArr.length(); i++) {

                        DoorStatus doorStatus = new DoorStatus();
                        JSONObject doorStatusJSONObject = doorStatusArr.getJSONObject(i);
                        doorStatus.status = doorStatusJSONObject.getInt("status");
                        doorStatus.door = doorStatusJSONObject.getInt("door");

                        devicesStatus.doorStatus.add(doorStatus);

                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }


        return devicesStatus;

    }

}
