/*
 * Process-wide holder of V50 session values: the token stored after connect, the AES key
 * V50SendManager uses, and the passwords.
 */
package com.lorvalix.sharecar.ble.bv50;

public class V50DataUtil {

    /**
     * Holder-class idiom: the instance is created when getInstance first touches UCUtilsHolder,
     * and JVM class initialisation makes that happen once.
     */
    static class UCUtilsHolder {
        private static V50DataUtil instance = new V50DataUtil();
    }

    public static V50DataUtil getInstance() {
        return UCUtilsHolder.instance;
    }

    /**
     * These initial values stay in use until a setter replaces them. Getters return, and setters
     * keep, the array itself, so a caller who changes a returned array changes later frames.
     */
    private byte[] token = {0x00, 0x00, 0x00, 0x00};
    private String password = "000000";
    private String newPassword = "123456";
    private byte[] key = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] newKey = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public byte[] getPassword() {
        // getBytes and new String use the platform default charset.
        return password.getBytes();
    }
    public byte[] getToken() {
        return token;
    }
    public void setToken(byte[] token) {
        this.token = token;
    }

    public byte[] getNewPassword() {
        return newPassword.getBytes();
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getNewKey() {
        return newKey;
    }

    public byte[] getKeyByte() {
        return key;
    }

    public byte[] getNewKeyByte() {
        return newKey;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setNewKey(byte[] newKey) {
        this.newKey = newKey;
    }

    public void setNewPassword(byte[] pwd) {
        this.newPassword = new String(pwd);
    }

    public void setPassword(byte[] pwd) {
        this.password = new String(pwd);
    }
}
