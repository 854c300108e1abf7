/*
 * Serializable holder for a car-finding reply's success code and message.
 */
package com.lorvalix.sharecar.service;

import java.io.Serializable;

/**
 * 网络结果响应参数
 */
public class NetCommitResult implements Serializable {
    public int success;
    public String msg;
}
