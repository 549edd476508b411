package com.torrorex.galaxis;

public class StringUtils {

    /**
     * Null, or a value whose text is empty.
     */
    public static boolean isNullOrEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
