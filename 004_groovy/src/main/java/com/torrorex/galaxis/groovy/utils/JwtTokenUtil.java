/*
 * Checks an HMAC-signed JWT in three steps: it turns the raw secret into a signing key, parses and
 * signature-checks the token with that key, and compares the expiry claim to the current time.
 * Only validateToken is public. A blank token, a parse or signature error and a missing expiry all
 * end as "expired", so validateToken returns false for each of them.
 */
package com.torrorex.galaxis.groovy.utils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWT的token工具
 */
public class JwtTokenUtil {

    private final static Logger LOGGER = LoggerFactory.getLogger(JwtTokenUtil.class);

    /**
     * 通过原始的密钥，获取hmac加密的密钥
     *
     * @param secretKey   签名密码
     * @return hmac密钥
     */
    private static SecretKey getHmacShaKey(String secretKey){
        // The key bytes are the Base64 text of the secret, not the secret's own bytes.
        // Keys.hmacShaKeyFor throws for keys shorter than 256 bits, and that exception is not
        // caught in this class.
        Base64.Encoder encoder = Base64.getEncoder();
        String encode = encoder.encodeToString(secretKey.getBytes());
        return Keys.hmacShaKeyFor(encode.getBytes());
    }

    /**
     * token是否正常
     *
     * @param secretKey    签名密码
     * @param token    源token
     * @return   true 表示有效  , false 表示失败
     */
    public static boolean validateToken(String secretKey, String token) {
        return !isTokenExpired(getHmacShaKey(secretKey), token);
    }

    /**
     * token是否过期
     * @param secretKey    签名密码
     * @param token    源token
     * @return   true 表示过期  , false 表示没有过期
     */
    private static boolean isTokenExpired(SecretKey secretKey, String token) {
        Date expiredDate = getExpiredDateFromToken(secretKey, token);
        // A null date covers both an unparsable token and a token with no expiry claim, so either
        // one counts as expired.
        if (expiredDate == null) {
            return true;
        }

        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        LOGGER.info("过期时间:{}", fmt.print(new DateTime(expiredDate)));

        return expiredDate.before(new Date());
    }

    private static Date getExpiredDateFromToken(SecretKey secretKey, String token) {
        Claims claims = getClaimsFromToken(secretKey, token);
        if (claims == null) {
            return null;
        }
        return  claims.getExpiration();
    }

    /**
     *  获取token中的Claims信息
     */
    private static Claims getClaimsFromToken(SecretKey secretKey, String token) {
        if (StringUtils.isBlank(token)) {
            return null;
        }

        Claims claims = null;
        try {
            JwtParser parser = Jwts.parserBuilder()
                    .setSigningKey(secretKey).build();
            Jws<Claims> claimsJws = parser.parseClaimsJws(token);

            claims = claimsJws.getBody();
        } catch (Exception e) {
            LOGGER.error("JWT格式验证失败:{}",token);
        }

        return claims;
    }

}
