package com.lorvalix.sharecar.service;

/**
 * 网络请求监听
 */
public interface NetCommitListener {
    /**
     * 请求结果返回
     */
    void result(int success, String message);
}
