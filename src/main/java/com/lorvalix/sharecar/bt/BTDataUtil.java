/*
 * Process-wide holder of the session values that frames and encryption share. It keeps the token
 * that BTCommit writes into each frame and the AES key that the send managers use to encrypt and
 * decrypt. It also keeps the old and new passwords as strings and the old and new keys. Getters
 * return the stored arrays themselves, not copies. A caller that modifies a returned array
 * therefore changes the shared state. The holder class creates the single instance on first use.
 */
package com.lorvalix.sharecar.bt;

/**
 * 数据处理类
 */
public class BTDataUtil {

    /**
     * connect replaces this with the first four data bytes of the token reply.
     */
    private byte[] token = new byte[]{0x00, 0x00, 0x00, 0x00};//令牌
    private String password = "000000";//原始密码
    private String newPassword = "123456";//新密码
    private byte[] key = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};// 原始密钥
    private byte[] newKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};// 新密钥

    static class UCUtilsHolder {
        private static BTDataUtil instance = new BTDataUtil();
    }

    public static BTDataUtil getInstance() {
        return UCUtilsHolder.instance;
    }

    public byte[] getPassword() {
        // String.getBytes uses the platform default charset.
        return this.password.getBytes();
    }

    public byte[] getToken() {
        return this.token;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public byte[] getNewPassword() {
        return this.newPassword.getBytes();
    }

    public byte[] getKey() {
        return this.key;
    }

    public byte[] getNewKey() {
        return this.newKey;
    }

    /**
     * Returns the same array as getKey; getNewKeyByte likewise matches getNewKey.
     */
    public byte[] getKeyByte() {
        return this.key;
    }

    public byte[] getNewKeyByte() {
        return this.newKey;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setNewKey(byte[] newKey) {
        this.newKey = newKey;
    }

    public void setNewPassword(byte[] newPassword) {
        // Bytes are decoded with the platform default charset.
        this.newPassword = new String(newPassword);
    }

    public void setPassword(byte[] password) {
        this.password = new String(password);
    }

}
