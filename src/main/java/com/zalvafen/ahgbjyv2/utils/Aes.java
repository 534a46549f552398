/*
 * Encrypts text under a fixed key and returns Base64 without line breaks; aesDecrypt reverses the
 * two steps. Each call builds a new Cipher. Every failure, including null input, malformed Base64
 * or bad padding, is rethrown as an unchecked exception.
 */
package com.zalvafen.ahgbjyv2.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

//登录时加密用户名和密码 (AES/ECB/PKCS5Padding, Base64)
public class Aes {

    private static final String KEY = "ahgbjyv2loginkey";

    public static String aesEncrypt(String content) {
        try {
            // Text is encoded as UTF-8 before encryption, and aesDecrypt decodes with the same
            // charset, so non-ASCII input round-trips.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String aesDecrypt(String content) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(content, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
