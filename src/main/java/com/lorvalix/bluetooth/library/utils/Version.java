/*
 * Android version check: isMarshmallow is true when the running SDK level is M (API 23) or higher.
 */
package com.lorvalix.bluetooth.library.utils;

import android.os.Build;

/**
 * 针对Android版本的特殊兼容代码
 */
public class Version {

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
