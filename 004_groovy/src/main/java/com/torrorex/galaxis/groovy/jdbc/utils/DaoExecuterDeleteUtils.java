/*
 * Builds parameterized DELETE statements and their ordered parameter lists. Each SQL builder has a
 * params partner that must receive the same map or list, because placeholders and DaoParam entries
 * match only by iteration order. Table and column names go into the SQL text as given. Only values
 * are passed as parameters.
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
 * DaoExecuter的删除对象工具类
 *
 */
public class DaoExecuterDeleteUtils {
    /**
     * 通用删除sql获取
     *
     * @param tableName 表名称
     * @param wheres    字段与值组成的键值对
     * @return 删除sql语句
     */
    public static String getDeleteAnySql(String tableName, Map<String, Object> wheres) {
        if (StringUtils.isBlank(tableName)) throw new RuntimeException("表名不能为空");
        if (wheres == null || wheres.size() <= 0) throw new RuntimeException("where字段不能为空");

        List<String> whereFieldList = new ArrayList<>();

        // The keySet order sets the placeholder order, and getDeleteAnyParams walks the same
        // keySet, so the map must not change between the two calls. For example, {id:1, type:"a"}
        // gives "delete from t where id=? and type=?".
        for (String key : wheres.keySet()) {
            whereFieldList.add(key + "=?");
        }

        String sql = "delete from " + tableName + " where " + Joiner.on(" and ").join(whereFieldList);

        return sql;
    }

    /**
     * 通用删除sql值获取
     *
     * @param wheres 字段与值组成的键值对
     * @return 删除sql参数, 与getDeleteAnySql方法配套使用
     */
    public static List<DaoParam> getDeleteAnyParams(Map<String, Object> wheres) {
        // Expects the same non-null map that was given to getDeleteAnySql. Each entry becomes one
        // DaoParam, in keySet order.
        List<DaoParam> values = Lists.newArrayList();

        for (String key : wheres.keySet()) {
            DaoParam param = new DaoParam(key, wheres.get(key));
            values.add(param);
        }
        return values;
    }

    /**
     * 通过ids删除
     *
     * @param tableName 表名称
     * @param idField   字段名
     * @param ids       id列表
     * @return 删除sql语句
     */
    public static String getDeleteByIdsSql(String tableName, String idField, List<Object> ids) {
        if (StringUtils.isBlank(tableName)) throw new RuntimeException("表名不能为空");
        if (ids == null || ids.size() <= 0) throw new RuntimeException("where字段不能为空");
        List<String> whereFieldList = new ArrayList<>();
        // Adds one "?" per id. For example, three ids give "delete from t where id in (?,?,?)".
        // The id values themselves are bound only through getDeleteByIdsParams.
        for (Object id : ids) {
            whereFieldList.add("?");
        }
        String sql = "delete from " + tableName + " where " + idField +" in ("+ Joiner.on(",").join(whereFieldList) + ")";
        return sql;
    }

    /**
     * 通过ids删除
     *
     * @param idField   字段名
     * @param ids       id列表
     * @return 删除sql参数, 与getDeleteByIdsSql方法配套使用
     */
    public static List<DaoParam> getDeleteByIdsParams(String idField, List<Object> ids) {
        List<DaoParam> values = Lists.newArrayList();
        // Every id is paired with the same idField name, in list order, which matches the
        // placeholders from getDeleteByIdsSql.
        for (Object id : ids) {
            DaoParam param = new DaoParam(idField, id);
            values.add(param);
        }
        return values;
    }

}
