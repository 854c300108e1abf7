/*
 * Result callback for single lock commands, plus the shared result codes: 0 means success, and 11
 * to 23 name failures. BlueSendManager.getCodeMsg maps every one of these failure codes to a
 * message except 23.
 */
package com.lorvalix.sharecar.manager;

public interface CommitListener {

    /** 成功执行 **/
    int COMMIT_CODE_SUCCEED = 0;

    /** 命令执行超时 **/
    int COMMIT_CODE_ERR_TIMED_OUT = 11;

    /** 命令执行失败 **/
    int COMMIT_CODE_ERR_FAIL = 14;

    /** 连接异常 **/
    int COMMIT_CODE_ERR_CONNECT = 15;

    /** 密钥错误 **/
    int COMMIT_CODE_ERR_SECRET_KEY = 16;

    /** 密码错误 **/
    int COMMIT_CODE_ERR_PASSWORD = 17;

    /** 寻车指令已发送 稍后再尝试 **/
    int COMMIT_CODE_ERR_AWAIT = 18;

    /** mac地址不合法 **/
    int COMMIT_CODE_ERR_ADDRESS = 20;

    /** 手机不支持蓝牙BLE **/
    int COMMIT_CODE_ERR_SUPPORT = 21;

    /** 蓝牙打开失败 **/
    int COMMIT_CODE_ERR_OPEN_BLUE = 22;

    /** 设备不支持 **/
    int COMMIT_CODE_ERR_DEVICE_NO_SUPPORT = 23;

    void success();

    void fail(final int code);

}
