package com.torrorex.galaxis.groovy.jdbc;

import org.apache.commons.dbutils.OutParameter;

/**
 * An out parameter of a stored procedure call, filled by QueryRunner.execute.
 */
public class DaoOutParameter<T> extends OutParameter<T> {

    public DaoOutParameter(int sqlType, Class<T> javaType) {
        super(sqlType, javaType);
    }
}
