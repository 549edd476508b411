package com.torrorex.galaxis.groovy.jdbc;

import java.util.Map;

/**
 * Extra columns that a caller adds to every Dao insert and update.
 */
public interface DaoExtention {

    Map<String, Object> insertSqlFields();

    Map<String, Object> updateSqlFields();
}
