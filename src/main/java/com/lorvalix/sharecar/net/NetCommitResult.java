package com.lorvalix.sharecar.net;

import java.io.Serializable;

/**
 * 网络指令返回值
 */
public class NetCommitResult implements Serializable {
    /**
     * 指令执行的结果
     */
    public int success;
    /**
     * 结果描述
     */
    public String msg;

}
