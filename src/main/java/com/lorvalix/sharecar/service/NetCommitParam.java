/*
 * Serializable holder for a car-finding request's MAC and password.
 */
package com.lorvalix.sharecar.service;

import java.io.Serializable;

/**
 * 网络请求参数
 */
public class NetCommitParam implements Serializable{
    public String mac;
    public String pwd;

}
