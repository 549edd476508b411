/*
 * A converter that first decides whether it applies to one field of a row, then returns that
 * field's replacement value.
 */
package com.torrorex.galaxis.groovy.jdbc;

import java.util.Map;

/**
 * 查询结果转化器
 */
public interface DaoResultConvert {

    boolean isMatch(Map<String, Object> entity, String field, Object value);

    Object transform(Map<String, Object> entity, String field, Object value);
}
