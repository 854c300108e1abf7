/*
 * Holder of a device's unit type and vendor, with fixed defaults.
 */
package com.lorvalix.sharecar.vo;

public class DeviceInfo {
    public String unitType = "BT-02";
    public String vender = "博实结";
}
