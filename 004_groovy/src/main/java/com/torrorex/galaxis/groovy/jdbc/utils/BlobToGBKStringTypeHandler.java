/*
 * A MyBatis type handler that writes Java strings as GBK-encoded bytes and reads Blob columns back
 * as GBK text. Reads by column name, by column index and from callable statements all decode the
 * same way. A SQL NULL Blob reads as an empty string, not null.
 */
package com.torrorex.galaxis.groovy.jdbc.utils;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Blob与String之间的转换，使用GBK编码
 *
 */
public class BlobToGBKStringTypeHandler extends BaseTypeHandler<String> {

    @SneakyThrows
    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, String parameter, JdbcType jdbcType) throws SQLException {
        ps.setBytes(i, parameter.getBytes("GBK"));
    }

    @SneakyThrows
    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        Blob blob = rs.getBlob(columnName);
        // A NULL column yields "" here, so this path never returns null.
        if (blob == null) return "";
        // JDBC Blob positions are 1-based, so reading from 1 for blob.length() bytes takes the
        // whole value as one array.
        byte[] arr = blob.getBytes(1, (int) blob.length());
        return new String(arr, "GBK");
    }

    @SneakyThrows
    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        Blob blob = rs.getBlob(columnIndex);
        if (blob == null) return "";
        byte[] arr = blob.getBytes(1, (int) blob.length());
        return new String(arr, "GBK");
    }

    @SneakyThrows
    @Override
    public String getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        Blob blob = cs.getBlob(columnIndex);
        if (blob == null) return "";
        byte[] arr = blob.getBytes(1, (int) blob.length());
        return new String(arr, "GBK");
    }
}
