package com.lorvalix.sharecar.manager;

/**
 * This is to do with options such as delay time.
 */
public class BlueSendOption {
    /* Delay send a command automatically. */
    public int delayTime;



}
