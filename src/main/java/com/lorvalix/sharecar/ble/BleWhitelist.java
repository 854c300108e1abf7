/*
 * Tells whether the phone's model string exactly matches an entry of a fixed one-entry list.
 */
package com.lorvalix.sharecar.ble;

import com.lorvalix.sharecar.utils.SystemUtils;

import java.util.Arrays;

public class BleWhitelist {
    private static final String[] whiteList=new String[]{"PLK-AL10"};
    public static boolean check(){
       String model= SystemUtils.getSystemModel();
        return Arrays.asList(whiteList).contains(model);
    }
}
