/*
 * Encrypts a UTF-8 string with an RSA private key supplied as Base64 PKCS#8 text, using PKCS#1
 * padding, and returns the ciphertext as Base64.
 */
package com.lorvalix.sharecar.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * 私钥加密
     *
     * @param data   明文
     * @param priKey Base64 编码的 PKCS#8 私钥
     * @return Base64 编码的密文
     */
    public static String encryptPriKey(String data, String priKey) throws Exception {
        // A malformed key or bad Base64 throws to the caller; nothing here turns a failure into
        // null.
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(priKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // NO_WRAP keeps the Base64 result on a single line with no trailing newline.
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
