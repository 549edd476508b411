package com.torrorex.galaxis.groovy.upload;

public class MD5Util {

    /**
     * The bytes as a lower-case hex string.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
