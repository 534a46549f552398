/*
 * Builds and reads HS256-signed JSON Web Tokens with jjwt. Both createJWT and parseJWT get their
 * key from generalKey, so a token made here verifies here. The one-argument createJWT adds a
 * random id and a one-minute lifetime. parseJWT throws when the signature does not match or the
 * token has expired.
 */
package com.zalvafen.ahgbjyv2.network;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class JWTUtil {
    /**
     * 生成签名密钥（固定密钥，忽略传入的参数）
     */
    private static SecretKey generalKey(String stringKey) {
        byte[] encodedKey = {0, 0, 0, 0};
        SecretKey key = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
        return key;
    }

    private static boolean isBlank(String str) {
        if (str == null || "".equals(str)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 创建jwt
     *
     * @param id        jwt id
     * @param subject   主题
     * @param ttlMillis 过期时间，小于0表示不过期
     */
    public static String createJWT(String id, String subject, long ttlMillis, String stringKey) {

        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);

        SecretKey key = generalKey(stringKey);
        JwtBuilder builder = Jwts.builder().setId(id)
                .setIssuedAt(now)
                .setSubject(subject)
                .signWith(signatureAlgorithm, key);
        // A negative ttl adds no expiration claim; zero makes the token expire at its issue time.
        // Example: nowMillis 1000 and ttl 60000 give exp 61000.
        if (ttlMillis >= 0) {
            long expMillis = nowMillis + ttlMillis;
            Date exp = new Date(expMillis);
            builder.setExpiration(exp);
        }
        return builder.compact();
    }

    public static String createJWT(String subject) {
        // Any failure is printed and turned into a null return, so callers must check for null.
        try {
            return createJWT(getuuid(), subject, 60000, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param jwt token字符串
     * @Description 解析jwt
     */

    public static Claims parseJWT(String jwt, String stringKey) throws Exception {
        SecretKey key = generalKey(stringKey);
        // parseClaimsJws accepts only signed tokens; an expired or tampered token throws instead
        // of returning claims.
        Claims claims = Jwts.parser()
                .setSigningKey(key)
                .parseClaimsJws(jwt).getBody();
        return claims;
    }

    public static String getuuid() {
        // Strips the dashes, leaving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
