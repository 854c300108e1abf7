/*
 * Holds the SDK version and the unit-type constants; getVerson reports "a_BT_BJ_V50_2.0.0" for ver
 * 2.0.0.
 */
package com.lorvalix.sharecar.manager;

public class SCSDKInfo {

    public final static String ver = "2.0.0";

    public static final String UNIT_TYPE_BJ = "BJ";
    public static final String UNIT_TYPE_BT = "BT";
    public static final String UNIT_TYPE_V50 = "V50";

    public static String getVerson() {
        return "a_BT_BJ_V50_"+ver;
    }

}
