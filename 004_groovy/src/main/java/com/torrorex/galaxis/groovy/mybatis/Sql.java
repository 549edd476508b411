package com.torrorex.galaxis.groovy.mybatis;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.torrorex.galaxis.Conv;
import com.torrorex.galaxis.JsonWapper;
import com.torrorex.galaxis.groovy.jdbc.Dao;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class Sql {
    private static final Logger log = LoggerFactory.getLogger(Sql.class);

    public static final String YVANUI_FILTER = "__YV_FILTER__";
    public static final String YVANUI_SORT = "__YV_SORT__";

    /**
     * 获取现时的 Request
     *
     * @return
     */
    static HttpServletRequest currentRequest() {
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return sra.getRequest();
    }

    /**
     * 解析过滤器
     *
     * @param sql       sql片段（字段表达式），过滤条件拼接在其后
     * @param fieldName 字段名
     * @return
     */
    public static String filter(String sql, String fieldName) {
        HttpServletRequest req = currentRequest();
        Map<String, Object> filterModel = (Map<String, Object>) req.getAttribute(YVANUI_FILTER);
        if (filterModel != null && filterModel.keySet().size() > 0) {
            JsonWapper jwFilter = new JsonWapper(filterModel);
            String dbType = Dao.getDbType();
            String filterType = jwFilter.asStr(fieldName, "filterType");

            String filter, type, dateFrom, dateTo;
            if (filterType == null || Strings.isNullOrEmpty(filterType)) {
                return "";
            }

            switch (filterType) {
                case "text":
                    filter = jwFilter.asStr(fieldName, "filter");
                    if (Strings.isNullOrEmpty(filter)) {
                        return "";
                    }
                    type = jwFilter.asStr(fieldName, "type");
                    switch (type) {
                        case "startsWith":
                            if ("oracle".equalsIgnoreCase(dbType)) {
                                return sql + " like '" + replaceParamLike(dbType, filter) + "%'ESCAPE '\\'";
                            } else {
                                return sql + " like '" + replaceParamLike(dbType, filter) + "%'";
                            }
                        case "contains":
                            if ("oracle".equalsIgnoreCase(dbType)) {
                                return sql + " like '%" + replaceParamLike(dbType, filter) + "%'ESCAPE '\\'";
                            } else {
                                return sql + " like '%" + replaceParamLike(dbType, filter) + "%'";
                            }
                        case "equals":
                            return sql + " = '" + replaceParam(dbType, filter) + "'";
                        default:
                            log.error("错误的过滤格式 text." + type);
                            return "";
                    }
                case "number":
                    if (!jwFilter.contains(fieldName, "filter")) {
                        return "";
                    }
                    int nf = jwFilter.asInt(fieldName, "filter");
                    type = jwFilter.asStr(fieldName, "type");
                    switch (type) {
                        case "equals":
                            return sql + " = " + nf;
                        case "notEqual":
                            return sql + " != " + nf;
                        case "lessThan":
                            return sql + " < " + nf;
                        case "lessThanOrEqual":
                            return sql + " <= " + nf;
                        case "greaterThan":
                            return sql + " > " + nf;
                        case "greaterThanOrEqual":
                            return sql + " >= " + nf;
                        case "inRange":
                            int nt = jwFilter.asInt(fieldName, "filterTo");
                            int min = (nt > nf) ? nf : nt;
                            int max = (nt > nf) ? nt : nf;
                            return sql + " BETWEEN " + min + " AND " + max;
                        default:
                            log.error("错误的过滤格式 number." + type);
                            return "";
                    }
                case "date":
                    type = jwFilter.asStr(fieldName, "type");
                    dateTo = jwFilter.asStr(fieldName, "dateTo");
                    dateFrom = jwFilter.asStr(fieldName, "dateFrom");
                    if (Strings.isNullOrEmpty(dateTo) || Strings.isNullOrEmpty(dateFrom)) {
                        return "";
                    }
                    switch (type) {
                        case "inRange":
                            int cp;
                            if ("oracle".equalsIgnoreCase(dbType)) {
                                cp = dateTo.compareTo(dateFrom);
                                String min = (cp > 0) ? dateFrom : dateTo;
                                String max = (cp > 0) ? dateTo : dateFrom;
                                return sql + " BETWEEN to_date('" + replaceParam(dbType, min) + " 00:00:00','yyyy-mm-dd HH24:MI:SS') AND to_date('" + replaceParam(dbType, max) + " 23:59:59','yyyy-mm-dd HH24:MI:SS')";
                            } else {
                                cp = dateTo.compareTo(dateFrom);
                                String min = (cp > 0) ? dateFrom : dateTo;
                                String max = (cp > 0) ? dateTo : dateFrom;
                                return sql + " BETWEEN '" + replaceParam(dbType, min) + "' AND '" + replaceParam(dbType, max) + " 23:59:59'";
                            }
                        default:
                            log.error("错误的过滤格式 date." + type);
                            return "";
                    }
                case "set":
                    Object filterRaw = jwFilter.get(fieldName, "filter");
                    if (filterRaw instanceof List) {
                        List<Map<String, Object>> filterList = ((List) filterRaw);
                        Set<String> ids = Sets.newHashSet();
                        for (Map<String, Object> item : filterList) {
                            String id = Conv.NS(item.get("id"));
                            if (!Strings.isNullOrEmpty(id)) {
                                ids.add(id);
                            }
                        }
                        String sp = "";
                        StringBuilder sb = new StringBuilder();
                        for (String id : ids) {
                            sb.append(sp).append("'").append(replaceParam(dbType, id)).append("'");
                            sp = ",";
                        }
                        // no value chosen matches no row
                        return sql + " in (" + (ids.isEmpty() ? "null" : sb.toString()) + ")";
                    } else {
                        log.error("错误的过滤格式 set." + Conv.NS(jwFilter.get(fieldName, "filter")));
                        return "";
                    }
            }
            log.error("错误的过滤格式 " + filterModel.toString());
            return "";
        } else {
            return "";
        }
    }

    /**
     * 排序（包含 order by 关键字）
     *
     * @param defaultVal 兜底值（无sort传递时附加）
     * @return
     */
    public static String sort(String defaultVal) {
        return sort(true, defaultVal);
    }

    /**
     * 排序（包含 order by 关键字, 兜底值为空字符串）
     *
     * @return
     */
    public static String sort() {
        return sort(true, "");
    }

    /**
     * 排序
     *
     * @param containKeyword 结果中是否包含 order by 关键字， 默认true
     * @param defaultVal     兜底值（无sort传递时附加）
     * @return
     */
    public static String sort(boolean containKeyword, String defaultVal) {
        HttpServletRequest req = currentRequest();
        List<Map<String, Object>> orderByModel = (List<Map<String, Object>>) req.getAttribute(YVANUI_SORT);
        if (orderByModel != null && orderByModel.size() > 0) {
            StringBuilder sb = new StringBuilder();
            if (containKeyword) {
                sb.append(" order by ");
            }
            String sp = "";
            for (Map<String, Object> item : orderByModel) {
                String colId = Conv.NS(item.get("colId"));
                String direction = Conv.NS(item.get("sort"));
                if (!isSortColumn(colId) || !isSortDirection(direction)) {
                    log.error("orderBy 发现SQL注入:" + colId + " " + direction);
                    return "";
                }
                sb.append(sp).append(colId).append(" ").append(direction);
                sp = ",";
            }
            // 发现包含单引号就丢弃归为空处理
            if (sb.indexOf("'") >= 0) {
                log.error("orderBy 发现SQL注入:" + sb.toString());
                return "";
            }
            return sb.toString();
        } else if (Strings.isNullOrEmpty(defaultVal)) {
            return "";
        } else {
            if (containKeyword) {
                return " order by " + defaultVal;
            } else {
                return defaultVal;
            }
        }
    }

    private static boolean isSortColumn(String colId) {
        if (Strings.isNullOrEmpty(colId)) {
            return false;
        }
        for (int i = 0; i < colId.length(); i++) {
            char c = colId.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$') {
                return false;
            }
        }
        return true;
    }

    private static boolean isSortDirection(String direction) {
        return "asc".equalsIgnoreCase(direction) || "desc".equalsIgnoreCase(direction);
    }

    /**
     * 方言适配
     *
     * @param dbType
     * @param value
     * @return
     */
    public static String replaceParam(String dbType, String value) {
        if (Strings.isNullOrEmpty(value)) {
            return "";
        }
        if ("oracle".equalsIgnoreCase(dbType)) {
            return value.replace("'", "''");
        }
        return value.replace("\\", "\\\\")
                .replace("\u0000", "\\0")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("'", "\\'");
    }

    /**
     * 适配替换LIKE语句的参数
     *
     * @param dbType
     * @param value
     * @return
     */
    public static String replaceParamLike(String dbType, String value) {
        return replaceParam(dbType, value).replace("_", "\\_").replace("%", "\\%");
    }

}
