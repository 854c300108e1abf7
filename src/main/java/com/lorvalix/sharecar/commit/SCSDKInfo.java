/*
 * Holds unit-type constants and the SDK version; getVerson() joins them into "a_BT_BJ_V50_2.0.0".
 */
package com.lorvalix.sharecar.commit;

/**
 * @Class ：SCSDKInfo
 */

public class SCSDKInfo {
    public static final String UNIT_TYPE_BT = "BT";
    public static final String UNIT_TYPE_BJ = "BJ";
    public static final String UNIT_TYPE_V50 = "V50";
    public static final String ver = "2.0.0";

    public static String getVerson(){
        return "a_BT_BJ_V50_" + ver;
    }
}
