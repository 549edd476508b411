/*
 * Builds a parameterized UPDATE statement and its parameter list from a map of new values and a
 * map of conditions. The SQL puts all SET placeholders before the WHERE placeholders.
 * getUpdateAnyParams returns set values followed by where values, each in keySet order, so both
 * calls need the same unchanged maps.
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
 * DaoExecuter的更新对象工具类
 *
 */
public class DaoExecuterUpdateUtils {
    /**
     * 通用更新sql获取
     *
     * @param tableName 表名称
     * @param sets      要更新的字段值
     * @param wheres    where条件约束
     * @return 更新sql语句
     */
    public static String getUpdateAnySql(String tableName, Map<String, Object> sets, Map<String, Object> wheres) {
        if (StringUtils.isBlank(tableName)) throw new RuntimeException("表名不能为空");
        if (sets == null || sets.size() <= 0) throw new RuntimeException("update字段不能为空");
        if (wheres == null || wheres.size() <= 0) throw new RuntimeException("where字段不能为空");

        List<String> setFieldList = new ArrayList<>();
        List<String> whereList = new ArrayList<>();
        for (String key : sets.keySet()) {
            setFieldList.add(key + "=?");
        }
        for (String key : wheres.keySet()) {
            whereList.add(key + "=?");
        }
        // For example, sets {name:"x"} and wheres {id:1, org:2} give "update t set name=? where
        // id=? and org=?".
        String sql = "update " + tableName + " set " + Joiner.on(",").join(setFieldList) + " where " + Joiner.on(" and ").join(whereList);
        return sql;
    }

    /**
     * 通用更新参数获取
     * @return 更新的sql语句values，与getUpdateAnySql方法配套使用
     */
    public static List<DaoParam> getUpdateAnyParams(Map<String, Object> sets, Map<String, Object> wheres) {
        List<DaoParam> values = Lists.newArrayList();
        List<DaoParam> setValueList = new ArrayList<>();
        List<DaoParam> whereList = new ArrayList<>();
        // sets and wheres must be non-null. Null and empty maps are rejected only by
        // getUpdateAnySql.
        for (String key : sets.keySet()) {
            DaoParam param = new DaoParam( key, sets.get(key));
            setValueList.add(param);
        }
        for (String key : wheres.keySet()) {
            DaoParam param = new DaoParam( key, wheres.get(key));
            whereList.add(param);
        }
        // Set values come first to match the SET placeholders that come before WHERE. Swapping
        // these two lines would bind condition values into the SET columns.
        values.addAll(setValueList);
        values.addAll(whereList);
        return values;
    }

}
