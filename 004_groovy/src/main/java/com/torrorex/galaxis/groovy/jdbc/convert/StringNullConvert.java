/*
 * Replaces the literal text "null" in a DAO result row with an empty string.
 */
package com.torrorex.galaxis.groovy.jdbc.convert;

import com.torrorex.galaxis.groovy.jdbc.DaoResultConvert;

import java.util.Map;

/**
 * 参数转化器，将"null"字符串转为空字符串
 */
public class StringNullConvert implements DaoResultConvert {
    @Override
    public boolean isMatch(Map<String, Object> entity, String field, Object value) {
        // A Java null fails the instanceof test, so only the four-character string "null" is
        // rewritten and real nulls pass through unmatched.
        return (value instanceof String && "null".equals(value));
    }

    @Override
    public Object transform(Map<String, Object> entity, String field, Object value) {
        return "";
    }
}
