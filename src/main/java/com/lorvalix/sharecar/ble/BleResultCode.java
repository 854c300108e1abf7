/*
 * Lists the Bluetooth result codes passed to send and connect listeners, each pairing a numeric
 * code with a message. getMsg adds the shared type tag in front of that message.
 */
package com.lorvalix.sharecar.ble;

public enum  BleResultCode {

    SUCCESS(0x00,"成功"),
    ERR_CONNECT(0x11,"连接异常"),
    ERR_CONNECT_TIMEOUT(0x12, "连接超时"),
    ERR_CONNECT_NO_DEVICE(0x13, "未搜索到设备"),
    ERR_TIMEOUT(0x21,"指令超时"),
    ERR_FAIL(0x22,"指令执行失败"),

    ERR_SECRET(0x23, "密钥错误"),
    ERR_PASSWORD(0x24, "密码错误"),
    ERR_AWAIT(0x25, "寻车指令已发稍后再试"),


    ERR_ADDRESS(0x31,"mac地址不合法"),
    ERR_SUPPORT(0x32,"手机不支持蓝牙"),
    ERR_OPEN_BLUE(0x33,"打开蓝牙失败"),

    ERR_SDK_SUPPORT(0x34, "不支持该设备型号"),
    ERR_DOOR_OPEN(0x41,"车门未关闭");

    private final int code;
    private final String msg;

    BleResultCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static final String type="[蓝牙]";

    public int getCode() {
        return code;
    }

    /**
     * Prepends the tag on every call, so callers never see the bare message text.
     */
    public String getMsg() {
        return type+msg;
    }
}
