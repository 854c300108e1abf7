/*
 * Static SDK entry point: init passes the Context to BluetoothContext, and two process-wide
 * settings, the environment and the phone whitelist flag, live in static fields with plain setters
 * and getters.
 */
package com.lorvalix.sharecar;

import android.content.Context;

import com.lorvalix.bluetooth.library.BluetoothContext;

public class UShareCar {

    /**
     * 测试环境
     */
    public static final int ENV_DEV = 0;
    /**
     * 预生产环境
     */
    public static final int ENV_PRE = 1;
    /**
     * 生产环境
     */
    public static final int ENV_PRO = 2;

    /**
     * Starts as ENV_PRO; setEnv stores any int without checking it against ENV_DEV, ENV_PRE or
     * ENV_PRO.
     */
    private static int env = ENV_PRO;
    /**
     * On until setPhoneWhiteEnabled(false) is called.
     */
    private static boolean whiteList = true;

    /**
     * 初始化共享汽车SDK
     */
    public static void init(Context context) {
        // BleClientManager later builds its client from BluetoothContext.get().
        BluetoothContext.set(context);
    }

    /**
     * 设置环境
     */
    public static void setEnv(int env) {
        UShareCar.env = env;
    }

    /**
     * 获取环境
     */
    public static int getEnv() {
        return env;
    }

    /**
     * 设置是否开启手机白名单
     *
     * @param enabled  默认白名单开启
     */
    public static void setPhoneWhiteEnabled(boolean enabled) {
        UShareCar.whiteList = enabled;
    }

    /**
     * 获取手机白名单设置
     *
     * @return  默认白名单开启
     */
    public static boolean getPhoneWhiteEnabled() {
        return UShareCar.whiteList;
    }
}
