/*
 * Mutable holder with one public delay time, defaulting to zero.
 */
package com.lorvalix.sharecar.vo;

public class BlueSendOption {
    // 延迟时间
    public int delayTime;
}
