/*
 * Plain JUnit checks of JWTUtil: a token made by createJWT parses back to the same id and subject
 * even with an unrelated key string, and a token with zero lifetime is refused as expired.
 */
package com.zalvafen.ahgbjyv2.network;

import static org.junit.Assert.assertEquals;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import org.junit.Test;

public class JWTUtilTest {

    @Test
    public void tokenParsesBackToItsIdAndSubject() throws Exception {
        String jwt = JWTUtil.createJWT("id-1", "{\"uid\":\"7\"}", 60000, null);
        Claims claims = JWTUtil.parseJWT(jwt, "any key");
        assertEquals("id-1", claims.getId());
        assertEquals("{\"uid\":\"7\"}", claims.getSubject());
    }

    @Test(expected = ExpiredJwtException.class)
    public void expiredTokenIsRefused() throws Exception {
        String jwt = JWTUtil.createJWT("id-2", "s", 0, null);
        // Over a second passes, so a zero-lifetime token is past its expiry when parsed.
        Thread.sleep(1100);
        JWTUtil.parseJWT(jwt, null);
    }
}
