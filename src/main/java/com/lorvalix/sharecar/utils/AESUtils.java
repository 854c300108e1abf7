package com.lorvalix.sharecar.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on the 16-byte frames of the BT and V50 units, with their 16-byte key.
 */
public class AESUtils {

    /**
     * NoPadding takes only whole 16-byte blocks: a 16-byte frame gives 16 bytes back, and a
     * 15-byte one makes doFinal throw, so the caller gets null.
     */
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    /**
     * Returns null on the same failures as decrypt, such as a key that is not 16, 24 or 32 bytes
     * long or data that is not a whole number of blocks.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * @return null when data or key can not be decrypted
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * Every exception, checked or runtime, ends up as a null result, so callers must check for
     * null and not catch anything.
     */
    private static byte[] doFinal(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
