/*
 * Reports the phone model from Build and tells whether the MIUI version property is set, reading
 * it through SystemProperties.get by reflection.
 */
package com.lorvalix.sharecar.utils;

import android.os.Build;
import android.text.TextUtils;

public class SystemUtils {

    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    /**
     * 手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 是否小米 MIUI 系统
     */
    public static boolean isMimu() {
        try {
            Object name = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, KEY_MIUI_VERSION_NAME);
            // Any non-empty value counts as MIUI, and any reflection failure gives false.
            return !TextUtils.isEmpty((String) name);
        } catch (Exception e) {
            return false;
        }
    }
}
