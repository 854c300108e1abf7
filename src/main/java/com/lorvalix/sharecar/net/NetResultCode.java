/*
 * Network command outcomes, each pairing a numeric code with a message; zero means success, codes
 * 17 to 20 mark failures.
 */
package com.lorvalix.sharecar.net;

public enum NetResultCode {
    SUCCESS(0, "成功"),
    ERR_CLOSE_LOCK_DOOR_IS_OPEN(17, "关锁失败,门未关闭"),
    ERR_CHECK_STATE(18, "指令成功,车锁状态返回不对,请延迟重试"),
    ERR_FAIL(19, "指令执行失败"),
    ERR_NET_TIME_OUT(20, "网络超时");
    private final int code;
    private final String msg;
    public final static String type="[网络]";

    private NetResultCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        // Each message comes back prefixed with the shared type tag, never bare.
        return type + msg;
    }
}
