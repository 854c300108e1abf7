/*
 * Holds the shared BT credentials in one lazily created instance: the session token, the current
 * and new passwords as strings, and their 16-byte key arrays. BTCommit reads the token whenever it
 * builds a frame. BTResponse passes the password as the key when it builds the car-state command
 * it compares replies against.
 */
package com.lorvalix.sharecar.ble.bt;

public class BTDataUtil {

    private byte[] token = new byte[]{0x00, 0x00, 0x00, 0x00};                   //令牌
    private String password = "PASSWORD_PLACEHOLDER";                             //密码明文
    private String newPassword = "NEW_PASSWORD_PLACEHOLDER";                      //新密码
    private byte[] key = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    }; //密码密文
    private byte[] newKey = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };           //密码密文

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * without explicit locking.
     */
    static class UCUtilsHolder{
        private static BTDataUtil instance = new BTDataUtil();
    }

    public static BTDataUtil getInstance() {
        return UCUtilsHolder.instance;
    }

    public byte[] getPassword() {
        return password.getBytes();
    }

    /**
     * Returns the stored array itself. A later setToken replaces it for every frame that
     * BTCommit.getCommit builds afterwards.
     */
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

    public void setNewPassword(byte[] newPassword) {
        this.newPassword = new String(newPassword);
    }

    public void setPassword(byte[] password) {
        this.password = new String(password);
    }

}
