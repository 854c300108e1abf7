package com.lorvalix.sharecar.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the gateway's parameter: AES with the MD5 of the key string, as upper-case hex, so that
 * it can go into a URL as it is.
 */
public class AESCryptor {

    private static final AESCryptor instance = new AESCryptor();

    private AESCryptor() {
    }

    public static AESCryptor getInstance() {
        return instance;
    }

    public String encrypt(String data, String key) throws Exception {
        // MD5 gives 16 bytes, so the key is AES-128.
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        // Padding makes the output (n/16+1)*16 bytes for n input bytes. E.g. 5 bytes gives 16
        // bytes, 32 hex characters; 16 bytes gives 32 bytes, 64 characters.
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : encrypted) {
            // Two upper-case digits per byte; a negative byte such as -1 gives "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
