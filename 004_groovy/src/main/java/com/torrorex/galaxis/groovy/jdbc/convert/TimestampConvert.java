/*
 * Rewrites java.sql.Timestamp values in a DAO result row as epoch milliseconds.
 */
package com.torrorex.galaxis.groovy.jdbc.convert;

import com.torrorex.galaxis.groovy.jdbc.DaoResultConvert;

import java.sql.Timestamp;
import java.util.Map;

/**
 * 时间戳转变为毫秒
 */
public class TimestampConvert implements DaoResultConvert {
    @Override
    public boolean isMatch(Map<String, Object> entity, String field, Object value) {
        return value instanceof Timestamp;
    }


    @Override
    public Object transform(Map<String, Object> entity, String field, Object value) {
        // The result is a boxed long, so callers receive a plain number and no longer a date
        // object.
        return ((Timestamp) value).getTime();
    }
}
