/*
 * Pairs a column name, fixed at construction, with a value that can be replaced later. The SQL
 * builders return lists of these in the same order as their placeholders.
 */
package com.torrorex.galaxis.groovy.jdbc;

/**
 * A column and the value bound for it.
 */
public class DaoParam {
    private final String colName;
    private Object colValue;

    public DaoParam(String colName, Object colValue) {
        this.colName = colName;
        this.colValue = colValue;
    }

    public String getColName() {
        return colName;
    }

    public Object getColValue() {
        return colValue;
    }

    public void setColValue(Object colValue) {
        this.colValue = colValue;
    }
}
