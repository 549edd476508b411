package com.torrorex.galaxis;

import java.math.BigDecimal;

/**
 * Conversions of loosely typed values (request JSON, Redis replies, result rows).
 */
public class Conv {

    /**
     * The string form of a value, "" for null.
     */
    public static String NS(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * A Boolean as it is, a number as "not zero", anything else by its text ("true" or "1").
     */
    public static boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = NS(value).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * A BigDecimal as it is, other values through their text; null stays null.
     */
    public static BigDecimal asDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
