/*
 * Builds multi-row parameterized INSERT statements for MySQL or Oracle, plus the flat parameter
 * list that binds them. Column names and the per-row placeholder count come from the first map
 * only. Every row map must therefore have the same keys, iterating in the same order.
 */
package com.torrorex.galaxis.groovy.jdbc.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.torrorex.galaxis.groovy.jdbc.DaoParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * DaoExecuter的插入对象工具类
 *
 */
public class DaoExecuterInsertUtils {
    /**
     * 通用插入sql获取
     *
     * @param tableName  表名称
     * @param fieldAndValueList 字段与值组成的键值对
     * @return 插入sql语句
     */
    public static String getInsertAnySql(String tableName, List<Map<String, Object>> fieldAndValueList,String dbType) {
        if (StringUtils.isBlank(tableName)) throw new RuntimeException("表名不能为空");
        if (fieldAndValueList == null || fieldAndValueList.size() == 0) throw new RuntimeException("insert字段不能为空");

        // Each row gets as many placeholders as the first map has entries. A later row with more
        // or fewer keys therefore shifts every following binding.
        int fieldCount = fieldAndValueList.get(0).size();

        List<String> fieldList = Lists.newArrayList();
        for (String key : fieldAndValueList.get(0).keySet()) {
            fieldList.add(key);
        }

        String sql = null;
        // dbType chooses the syntax. Any other value, including null, leaves sql null, and null is
        // returned.
        if("mysql".equals(dbType)){
            List<String> valueList = new ArrayList<>();

            // One parenthesised placeholder group per row. For example, two rows with columns a,b
            // give "insert into t (a,b) values (?,?),(?,?)".
            for(int i = 0;i<fieldAndValueList.size();i++){
                List<String> values = new ArrayList<>();
                for(int j=0;j<fieldCount;j++) {
                    values.add("?");
                }
                valueList.add("("+ Joiner.on(",").join(values) + ")");
            }
            String fieldSql = " ("+Joiner.on(",").join(fieldList)+")";
            String valueSql = " values "+Joiner.on(",").join(valueList);

            sql = "insert into " + tableName + fieldSql+valueSql;
        }else if("oracle".equals(dbType)){
            List<String> valueList = new ArrayList<>();
            for(int i = 0;i<fieldAndValueList.size();i++){
                List<String> values = new ArrayList<>();
                for(int j=0;j<fieldCount;j++) {
                    values.add("?");
                }
                // Oracle rows become "select ... from dual" pieces joined by UNION ALL. For
                // example, two rows with a,b give "insert into t (a,b) select ?,? from dual UNION
                // ALL select ?,? from dual".
                if(i == 0){
                    valueList.add("select "+Joiner.on(",").join(values)+" from dual");
                }else{
                    valueList.add("UNION ALL select "+Joiner.on(",").join(values)+" from dual");
                }
            }
            String fieldSql = " ("+Joiner.on(",").join(fieldList)+")";
            String valueSql = " "+Joiner.on(" ").join(valueList);

            sql = "insert into " + tableName + fieldSql + valueSql;
        }

        return sql;
    }

    /**
     * 通用插入sql值获取
     *
     * @param fieldAndValueList 字段与值组成的键值对
     * @return 插入sql参数, 与getInsertAnySql方法配套使用
     */
    public static List<DaoParam> getInsertAnyParams( List<Map<String, Object>> fieldAndValueList){
        List<DaoParam> values = Lists.newArrayList();

        // Parameters are emitted row by row, then key by key. They line up with the placeholders
        // only while each map iterates its keys in the first row's order.
        for(Map<String, Object> entity : fieldAndValueList){
            for (String key : entity.keySet()) {
                DaoParam param = new DaoParam( key, entity.get(key));
                values.add(param);
            }
        }

        return values;
    }

}
