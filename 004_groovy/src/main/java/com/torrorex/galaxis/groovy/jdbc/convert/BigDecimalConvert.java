/*
 * Turns BigDecimal values in a DAO result row into strings. isMatch selects them, and transform
 * relies on that selection having happened.
 */
package com.torrorex.galaxis.groovy.jdbc.convert;

import com.torrorex.galaxis.Conv;
import com.torrorex.galaxis.groovy.jdbc.DaoResultConvert;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 参数转化器，针对BigDecimal类型的参数进行处理
 *
 */
public class BigDecimalConvert implements DaoResultConvert {
    @Override
    public boolean isMatch(Map<String, Object> entity, String field, Object value) {
        return value instanceof BigDecimal;
    }

    @Override
    public Object transform(Map<String, Object> entity, String field, Object value) {
        // toPlainString never uses exponent notation, so a value scaled like 1E+3 comes out as
        // "1000", not "1E+3".
        return Conv.asDecimal(value).toPlainString();
    }
}
