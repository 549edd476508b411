package com.torrorex.galaxis.groovy.upload;

import org.springframework.util.DigestUtils;

public class MD5Util {

    /**
     * The MD5 of the bytes, as 32 lower-case hex digits.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        return DigestUtils.md5DigestAsHex(bytes);
    }
}
