/*
 * Static data-access facade over MyBatis: callers use the static methods, which reach beans
 * through an ApplicationContext held in a static field, set when the Spring-managed instance
 * becomes context-aware and cleared on destroy. Each query and write method opens a fresh
 * SqlSession from the SqlSessionFactory bean, delegates to DaoExecuter or to a mapped statement
 * id, and closes the session in finally. Insert and update helpers first merge fields from an
 * optional DaoExtention bean, and list queries pass their rows through DaoResultTransformService.
 */
package com.torrorex.galaxis.groovy.jdbc;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.torrorex.galaxis.ReflectUtil;
import com.torrorex.galaxis.YvanUtil;
import com.torrorex.galaxis.groovy.JdbcProperties;

import java.util.List;
import java.util.Map;

import javax.sql.CommonDataSource;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

/**
 * 数据持久层操作类
 */
public class Dao implements ApplicationContextAware, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(Dao.class);
    /**
     * Shared by all static methods; it is null until setApplicationContext runs and again after
     * destroy, and then most methods fail the assertion with IllegalStateException.
     */
    private static ApplicationContext applicationContext = null;
    private static JdbcProperties properties = null;

    /**
     * The constructor writes a static field, so the most recently constructed instance decides the
     * settings for all callers.
     */
    public Dao(JdbcProperties properties) {
        Dao.properties = properties;
    }

    /**
     * Defaults to true when no properties were given or autoDateConvert is unset; otherwise the
     * configured flag is returned.
     */
    public static boolean autoDateConvert() {
        if (properties != null && properties.getAutoDateConvert() != null) {
            return properties.getAutoDateConvert();
        }
        return true;
    }

    /**
     * 执行存储过程
     */
    public static void call(String procedureName) {
        // Checking first turns a missing context into a clear IllegalStateException instead of a
        // NullPointerException.
        assertContextInjected();
        // A new session per call, closed in finally, so nothing is shared between calls even when
        // the delegate throws.
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            new DaoExecuter(sqlSession).call(procedureName);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 执行存储过程
     */
    public static void call(String procedureName, List params) {
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            new DaoExecuter(sqlSession).call(procedureName, params);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 动态插入数据
     */
    public static int insertAny(String tableName, Map<String, Object> params) {
        // The DaoExtention bean is optional: if getBean fails, even because the context is still
        // null, the exception is swallowed and params stay as passed. Its fields go into the
        // caller's own map and replace any keys with the same name.
        try {
            DaoExtention bean = applicationContext.getBean(DaoExtention.class);
            Map<String, Object> map = bean.insertSqlFields();
            params.putAll(map);
        } catch (Exception e) {
        }
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            return new DaoExecuter(sqlSession).insertAny(tableName, params);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 批量插入数据
     */
    public static int insertAnyBatch(String tableName, List<Map<String, Object>> paramsList) {
        // The same extension map is merged into every row of the batch, so all rows get identical
        // values for those fields.
        try {
            DaoExtention bean = applicationContext.getBean(DaoExtention.class);
            Map<String, Object> map = bean.insertSqlFields();
            for (Map<String, Object> params : paramsList) {
                params.putAll(map);
            }
        } catch (Exception e) {
        }
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            return new DaoExecuter(sqlSession).insertAnyBatch(tableName, paramsList);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 动态更新数据
     */
    public static int updateAny(String tableName, Map<String, Object> sets, Map<String, Object> wheres) {
        // Extension fields go into sets only; wheres is left as the caller built it.
        try {
            DaoExtention bean = applicationContext.getBean(DaoExtention.class);
            Map<String, Object> map = bean.updateSqlFields();
            sets.putAll(map);
        } catch (Exception e) {
        }
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            return new DaoExecuter(sqlSession).updateAny(tableName, sets, wheres);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 动态删除数据
     */
    public static int deleteAny(String tableName, Map<String, Object> wheres) {
        // Deletes take no extension fields, unlike inserts and updates.
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            return new DaoExecuter(sqlSession).deleteAny(tableName, wheres);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 根据主键ID删除数据
     */
    public static int deleteByIds(String tableName, String idField, List<Object> ids) {
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            return new DaoExecuter(sqlSession).deleteByIds(tableName, idField, ids);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 保存或更新
     *
     * @param sqlId  sql语句ID
     * @param params 参数Map
     */
    public static int save(String sqlId, Map<String, Object> params) {
        // The statement runs through update, so the id can name any write statement; the result is
        // its affected row count.
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            return sqlSession.update(sqlId, params);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 移除
     *
     * @param sqlId  sql语句ID
     * @param params 参数Map
     */
    public static int remove(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            return sqlSession.delete(sqlId, params);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 列表查询
     *
     * @param sqlId sql语句ID
     */
    public static Object selectListAny(String sqlId) {
        // Delegates with null params, for statements that take no parameters.
        return selectListAny(sqlId, null);
    }

    /**
     * 列表查询
     *
     * @param sqlId  sql语句ID
     * @param params 参数Map
     */
    public static Object selectListAny(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            List<Map<String, Object>> result = sqlSession.selectList(sqlId, params);
            // Rows pass through DaoResultTransformService before the list is returned;
            // selectOneAny skips this step.
            convert(result);
            return result;
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 单个查询
     *
     * @param sqlId sql语句ID
     */
    public static Object selectOneAny(String sqlId) {
        return selectOneAny(sqlId, null);
    }


    /**
     * 单个查询
     *
     * @param sqlId  sql语句ID
     * @param params 参数Map
     */
    public static Object selectOneAny(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            // MyBatis selectOne returns null when no row matches and throws when more than one
            // does.
            return sqlSession.selectOne(sqlId, params);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 执行insert类型的sql语句
     *
     * @param sqlId  sql语句ID
     * @param params 参数Map
     */
    public static Object execInsertSql(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            return sqlSession.insert(sqlId, params);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 执行update类型的Sql语句
     *
     * @param sqlId  sql语句ID
     * @param params 参数Map
     */
    public static Object execUpdateSql(String sqlId, Map<String, Object> params) {
        assertContextInjected();
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        try {
            return sqlSession.update(sqlId, params);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 处理返回结果
     */
    private static void convert(List<Map<String, Object>> result) {
        // Fetched on every call; getBean throws when no such bean exists, so list queries need it
        // defined.
        DaoResultTransformService daoResultTransformService = applicationContext.getBean(DaoResultTransformService.class);
        for (Object row : result) {
            if (row == null) {
                //空行跳过
                continue;
            }
            // Map rows go to the transformer directly; any other row object is first copied into a
            // map with YvanUtil.entityToMap.
            if (row instanceof Map) {
                daoResultTransformService.convert((Map) row);
            } else {
                Map<String, Object> dataRow = YvanUtil.entityToMap(row);
                daoResultTransformService.convert(dataRow);
            }
        }
    }

    /**
     * 断言applicaitonContext已注入
     */
    private static void assertContextInjected() {
        Assert.state(applicationContext != null, "applicaitonContext属性未注入");
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        log.info("set applicationContext to Dao:" + applicationContext);
        // A second context replaces the first with only a warning; the last one set serves all
        // static calls.
        if (Dao.applicationContext != null) {
            log.warn("Dao中的ApplicationContext被覆盖, 原有ApplicationContext为:" + Dao.applicationContext);
        }
        Dao.applicationContext = applicationContext;
    }

    @Override
    public void destroy() throws Exception {
        // Clearing both statics makes later static calls fail the context assertion, and
        // autoDateConvert falls back to true.
        log.info("clear Dao applicationContext:" + applicationContext);
        Dao.applicationContext = null;
        properties = null;
    }

    public static String getDbType() {
        // Unlike the other methods this skips the context assertion; the session is opened only to
        // reach the configured DataSource and is closed at once.
        SqlSession sqlSession = applicationContext.getBean(SqlSessionFactory.class).openSession();
        CommonDataSource dataSource = (CommonDataSource) sqlSession.getConfiguration().getEnvironment().getDataSource();
        sqlSession.close();
        String dbType = null;
        // Unwraps in a fixed order, each layer at most once: a routing source yields its current
        // target, then a P6Spy wrapper and then an ItemDataSource, matched by class name, are
        // replaced by their realDataSource field.
        if (dataSource instanceof DynamicRoutingDataSource) {
            DynamicRoutingDataSource dynamicRoutingDataSource = (DynamicRoutingDataSource) dataSource;
            dataSource = (CommonDataSource) dynamicRoutingDataSource.determineDataSource();
        }
        if ("com.p6spy.engine.spy.P6DataSource".equals(dataSource.getClass().getName())) {
            dataSource = (CommonDataSource) ReflectUtil.getValue(dataSource, "realDataSource");
        }
        if ("com.baomidou.dynamic.datasource.ds.ItemDataSource".equals(dataSource.getClass().getName())) {
            dataSource = (CommonDataSource) ReflectUtil.getValue(dataSource, "realDataSource");
        }
        try {
            // The type comes from a dbTypeName field read by reflection; if that lookup or
            // toString fails, the error is logged and null is returned.
            dbType = ReflectUtil.getValue(dataSource, "dbTypeName").toString();
        } catch (Exception ex) {
            log.error("获取数据库类型失败");
            //ignore
        }
        return dbType;
    }
}
