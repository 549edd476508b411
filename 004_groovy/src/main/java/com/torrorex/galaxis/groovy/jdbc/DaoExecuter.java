/*
 * Runs insert, update, delete and stored-procedure calls on the JDBC connection taken from a
 * MyBatis SqlSession, with SQL and parameter lists built by the DaoExecuter*Utils helpers. Each
 * public write method records the table name, builds the SQL and parameters, binds them through
 * setParam and closes its statement in a finally block. The database type is resolved once in the
 * constructor by unwrapping the session's data source. For Oracle, when Dao.autoDateConvert() is
 * on, column types are read from the table metadata and date-like values are converted to java.sql
 * types before binding.
 */
package com.torrorex.galaxis.groovy.jdbc;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.torrorex.galaxis.ReflectUtil;
import com.torrorex.galaxis.groovy.jdbc.utils.DaoExecuterDeleteUtils;
import com.torrorex.galaxis.groovy.jdbc.utils.DaoExecuterInsertUtils;
import com.torrorex.galaxis.groovy.jdbc.utils.DaoExecuterUpdateUtils;
import com.torrorex.galaxis.groovy.jdbc.utils.DbValueUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.CommonDataSource;

import lombok.SneakyThrows;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库执行器
 */
public class DaoExecuter {

    private static final Logger     log     = LoggerFactory.getLogger(DaoExecuter.class);

    /**
     * Comes from the session and is shared by every call on this instance; closeAll never closes
     * it.
     */
    private Connection        conn    = null;
    /**
     * Replaced on every execute and closed by closeAll after each public write method.
     */
    private PreparedStatement pstmt   = null;
    private ResultSet         rs      = null;
    /**
     * Resolved once by getDbType; stays null if the dbTypeName lookup fails, which turns off the
     * Oracle date conversion in setParam.
     */
    private String            dbType  = null;

    /**
     * Set by each public write method before execute, because setParam reads it to look up column
     * types.
     */
    private String            tableName = null;

    /**
     * DaoExecuter构造函数
     *
     * @param sqlSession
     */
    DaoExecuter(SqlSession sqlSession) {
        try {
            // The connection is taken before the data source, so closeAll still runs on whatever
            // was opened if the type lookup throws.
            this.conn = sqlSession.getConnection();

            CommonDataSource dataSource = sqlSession.getConfiguration().getEnvironment().getDataSource();
            dbType = getDbType(dataSource);
        } catch (Exception e) {
            log.error(e.getMessage());
            closeAll();
        }
    }

    /**
     * 执行sql
     *
     * @param sql
     * @param params
     * @return
     * @throws SQLException
     */
    private int execute(String sql, List<DaoParam> params) throws SQLException {
        setAutoCommit(conn.getAutoCommit());
        // The statement goes into the field so setParam can bind to it and closeAll can close it
        // later.
        pstmt = conn.prepareStatement(sql);
        setParam(params);
        return pstmt.executeUpdate();
    }

    /**
     * In-parameters come first and out-parameters after them, so out-parameter positions follow
     * the inputs; two inputs and one output give " call p(?,?,?) ".
     */
    private void executeCall(String procedureName, List inParams, List<DaoOutParameter> outParams) {
        StringBuilder sql = new StringBuilder();

        List<String> prepareList = new ArrayList<String>();
        List<Object> valueList = new ArrayList<Object>();
        if (inParams != null && inParams.size() > 0) {
            for (Object in : inParams) {
                prepareList.add("?");
                valueList.add(in);
            }
        }
        if (outParams != null && outParams.size() > 0) {
            for (DaoOutParameter out : outParams) {
                prepareList.add("?");
                valueList.add(out);
            }
        }

        sql.append(" call " + procedureName + "(" + Joiner.on(",").join(prepareList) + ") ");

        QueryRunner run = new QueryRunner();
        try {
            // A new QueryRunner with no data source is used, so the call runs on this instance's
            // connection; it is not closed here.
            run.execute(conn, sql.toString(), valueList.toArray());
        } catch (SQLException e) {
            String errMsg = e.toString();
            // Only the first line of the exception text is rethrown, while the full text is
            // written to the log.
            String sqlErrMsg = errMsg.split("\n")[0];
            log.error("ExecuteCall Error : {}", errMsg);
            throw new RuntimeException(sqlErrMsg);
        }
    }

    /**
     * 调用存储过程
     *
     * @param procedureName
     */
    public void call(String procedureName) {
        executeCall(procedureName, null, null);
    }

    /**
     * 调用存储过程
     *
     * @param procedureName
     * @param inParams      入参
     */
    public void call(String procedureName, List inParams) {
        executeCall(procedureName, inParams, null);
    }

    /**
     * 调用存储过程
     *
     * @param procedureName
     * @param inParams      入参
     * @param outParams     出参，参考DaoOutParameter，位置排序
     */
    public void call(String procedureName, List inParams, List<DaoOutParameter> outParams) {
        executeCall(procedureName, inParams, outParams);
    }


    /**
     * 执行自定义sql
     *
     * @param fieldAndValue
     * @param tableName
     * @return
     */
    @SneakyThrows
    public int insertAny(String tableName, Map<String, Object> fieldAndValue) {
        // Stays 0 if execute throws; @SneakyThrows then rethrows the checked SQLException without
        // declaring it.
        int rz = 0;
        try {
            this.tableName = tableName;
            List<Map<String, Object>> fieldAndValueList = Lists.newArrayList();
            // The single row is wrapped in a one-element list so it goes through the same SQL and
            // parameter builders as insertAnyBatch.
            fieldAndValueList.add(fieldAndValue);
            String sql = DaoExecuterInsertUtils.getInsertAnySql(tableName, fieldAndValueList, dbType);
            List<DaoParam> values = DaoExecuterInsertUtils.getInsertAnyParams(fieldAndValueList);
            rz = execute(sql, values);
        } finally {
            closeAll();
        }
        return rz;
    }

    @SneakyThrows
    public int insertAnyBatch(String tableName, List<Map<String, Object>> fieldAndValueList) {
        int rz = 0;
        try {
            this.tableName = tableName;
            String sql = DaoExecuterInsertUtils.getInsertAnySql(tableName, fieldAndValueList, dbType);
            List<DaoParam> values = DaoExecuterInsertUtils.getInsertAnyParams(fieldAndValueList);
            // The row list gives one SQL statement and one flat parameter list, and the whole
            // batch runs in a single executeUpdate, so the result is the driver's affected-row
            // count.
            rz = execute(sql, values);
        } finally {
            closeAll();
        }
        return rz;
    }

    /**
     * @param tableName
     * @param sets
     * @param wheres
     * @return
     */
    @SneakyThrows
    public int updateAny(String tableName, Map<String, Object> sets, Map<String, Object> wheres) {
        int rz = 0;
        try {
            this.tableName = tableName;
            // Parameters must come back in the same order as the placeholders from
            // getUpdateAnySql, because setParam binds them by position.
            String sql = DaoExecuterUpdateUtils.getUpdateAnySql(tableName, sets, wheres);
            List<DaoParam> values = DaoExecuterUpdateUtils.getUpdateAnyParams(sets, wheres);
            rz = execute(sql, values);
        } finally {
            closeAll();
        }
        return rz;
    }

    /**
     * @param tableName
     * @param wheres
     * @return
     */
    @SneakyThrows
    public int deleteAny(String tableName, Map<String, Object> wheres) {
        int rz = 0;
        try {
            this.tableName = tableName;
            String sql = DaoExecuterDeleteUtils.getDeleteAnySql(tableName, wheres);
            List<DaoParam> values = DaoExecuterDeleteUtils.getDeleteAnyParams(wheres);
            rz = execute(sql, values);
        } finally {
            closeAll();
        }
        return rz;
    }

    @SneakyThrows
    public int deleteByIds(String tableName, String idField, List<Object> ids) {
        int rz = 0;
        try {
            this.tableName = tableName;
            // The id list builds both the SQL and the parameter list, so their counts of
            // placeholders and values must match.
            String sql = DaoExecuterDeleteUtils.getDeleteByIdsSql(tableName, idField, ids);
            List<DaoParam> values = DaoExecuterDeleteUtils.getDeleteByIdsParams(idField, ids);
            rz = execute(sql, values);
        } finally {
            closeAll();
        }
        return rz;
    }


    /**
     * 设置参数
     *
     * @param values
     * @throws SQLException
     */
    private void setParam(List<DaoParam> values) throws SQLException {
        Map<String, String> columnsTypeMap = null;
        // Column metadata is loaded only for Oracle with auto date conversion on, and only once
        // per statement rather than once per parameter.
        if ("oracle".equals(dbType) && Dao.autoDateConvert()) {//oracle才自动转
            columnsTypeMap = getColumnsType(tableName);
            log.info("date类型自动转换:{}", tableName);
        }
        int n = 0;
        for (DaoParam param : values) {
            if (columnsTypeMap != null && columnsTypeMap.size() > 0) {
                parseParamValue(param, columnsTypeMap);
            }
            // Indexes are 1-based and follow list order, so the first DaoParam binds to the first
            // '?'.
            pstmt.setObject(++n, param.getColValue());
        }
    }

    /**
     * 获取数据库类型
     *
     * @return
     */
    private String getDbType(CommonDataSource dataSource) {
        String dbType = null;

        //如果是多数据源
        if(dataSource instanceof DynamicRoutingDataSource){
            DynamicRoutingDataSource dynamicRoutingDataSource=(DynamicRoutingDataSource)dataSource;
            dataSource=(CommonDataSource) dynamicRoutingDataSource.determineDataSource();
        }
        //如果是p6spy数据源
        if("com.p6spy.engine.spy.P6DataSource".equals(dataSource.getClass().getName())){
            dataSource = (CommonDataSource)ReflectUtil.getValue(dataSource,"realDataSource");
        }
        //如果是多数据源
        if("com.baomidou.dynamic.datasource.ds.ItemDataSource".equals(dataSource.getClass().getName())){
            dataSource = (CommonDataSource)ReflectUtil.getValue(dataSource,"realDataSource");
        }
        try{
            // Any failure, including a missing dbTypeName field or a null value, is logged and
            // leaves the result null.
            dbType = ReflectUtil.getValue(dataSource,"dbTypeName").toString();
        }catch (Exception ex){
            log.error("获取数据库类型失败");
        }
        return dbType;
    }

    /**
     * 获取数据库表结构
     *
     * @param tableName 数据表名
     * @return Map<字段名, 字段类型>
     * @throws SQLException
     */
    private Map<String, String> getColumnsType(String tableName) throws SQLException {
        Map<String, String> columns = new HashMap<String, String>();
        ResultSet rs = null;
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            // The table name is passed as the metadata name pattern with no schema filter, and the
            // current catalog is used.
            rs = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");
                String colType = rs.getString("TYPE_NAME");
                // Names are stored in lower case so parseParamValue can match them without regard
                // to the case of the DaoParam column name.
                columns.put(colName.toLowerCase(), colType);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return columns;
    }

    /**
     * 设置时间类型字段
     *
     * @param param
     * @param columnsTypeMap
     * @throws SQLException
     */
    private void parseParamValue(DaoParam param, Map<String, String> columnsTypeMap) throws SQLException {
        if (tableName == null) {
            throw new RuntimeException("表名不能为空");
        }
        String colName = param.getColName().toLowerCase();
        Object colValue = param.getColValue();
        // A null value is bound as it is, with no type lookup, so a null in a column the table
        // lacks passes silently.
        if (colValue == null) return; //为空跳过
        if (columnsTypeMap == null || columnsTypeMap.size() == 0) {
            throw new RuntimeException("未找到字段类型,请检查表名是否正确");
        }
        String colType = columnsTypeMap.get(colName);

        // A value for a column missing from the metadata stops the whole statement rather than
        // being bound unconverted.
        if (colType == null) {
            throw new RuntimeException("未找到字段类型,请检查字段名是否正确");
        }
        if ("mysql".equals(dbType)) {
            if ("TIMESTAMP".equals(colType) || "DATETIME".equals(colType) || "DATE".equals(colType) || "TIME".equals(colType)) {
                if("TIME".equals(colType)){
                    Time time = DbValueUtils.toTime(colValue);
                    param.setColValue(time);
                }
                else {
                    Timestamp timestamp = DbValueUtils.toTimestamp(colValue);
                    param.setColValue(timestamp);
                }
            }
        } else if ("oracle".equals(dbType)) {
            // A prefix match is used because Oracle reports sized types; "TIMESTAMP(6)" and "DATE"
            // both get a Timestamp.
            if (colType.startsWith("TIMESTAMP") || colType.startsWith("DATE")) {//oracle数据库有TIMESTAMP(6)这种类型
                Timestamp timestamp = DbValueUtils.toTimestamp(colValue);
                param.setColValue(timestamp);
            }
        }
    }

    /**
     * 设置事务提交
     *
     * @param autoCommit
     */
    @SneakyThrows
    private void setAutoCommit(boolean autoCommit) {
        this.conn.setAutoCommit(autoCommit);
    }

    /**
     * Close failures are only logged, so they cannot hide the exception from the operation that
     * ran before.
     */
    private void closeAll() {
        if (rs != null)
            try {
                rs.close();
            } catch (SQLException e) {
                log.error("error",e);
            }
        if (pstmt != null)
            try {
                pstmt.close();
            } catch (SQLException e) {
                log.error("error",e);
            }
    }
}
