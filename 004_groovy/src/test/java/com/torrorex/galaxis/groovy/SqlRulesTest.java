/*
 * Checks the SQL helpers without a database: insert, update and delete builders with their
 * parameter lists and errors, ORDER BY built from a request attribute, per-dialect escaping of
 * literals, and the date formats DbValueUtils accepts.
 */
package com.torrorex.galaxis.groovy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torrorex.galaxis.groovy.jdbc.DaoParam;
import com.torrorex.galaxis.groovy.jdbc.utils.DaoExecuterDeleteUtils;
import com.torrorex.galaxis.groovy.jdbc.utils.DaoExecuterInsertUtils;
import com.torrorex.galaxis.groovy.jdbc.utils.DaoExecuterUpdateUtils;
import com.torrorex.galaxis.groovy.jdbc.utils.DbValueUtils;
import com.torrorex.galaxis.groovy.mybatis.Sql;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class SqlRulesTest {

    private static Map<String, Object> row(Object id, Object name) {
        // A LinkedHashMap keeps id before name, which fixes the column order in the built SQL.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("name", name);
        return row;
    }

    private static List<Object> values(List<DaoParam> params) {
        // Each parameter is rendered as col=value, so a single list compare checks both names and
        // placeholder order.
        return params.stream().map(p -> p.getColName() + "=" + p.getColValue()).collect(Collectors.toList());
    }

    @Test
    void writeSqlBuildersAndTheirErrors() {
        List<Map<String, Object>> rows = List.of(row(1, "a"), row(2, "b"));
        // For two rows, MySQL gets one multi-row VALUES list and Oracle a UNION ALL of selects
        // from dual.
        assertThat(DaoExecuterInsertUtils.getInsertAnySql("t", rows, "mysql")).isEqualTo("insert into t (id,name) values (?,?),(?,?)");
        assertThat(DaoExecuterInsertUtils.getInsertAnySql("t", rows, "oracle"))
                .isEqualTo("insert into t (id,name) select ?,? from dual UNION ALL select ?,? from dual");
        // An unknown dialect gives null rather than an error.
        assertThat(DaoExecuterInsertUtils.getInsertAnySql("t", rows, "h2")).isNull();
        // Parameters are flattened row by row, in column order.
        assertThat(values(DaoExecuterInsertUtils.getInsertAnyParams(rows))).containsExactly("id=1", "name=a", "id=2", "name=b");
        // A blank table name and an empty row list each throw their own message.
        assertThatThrownBy(() -> DaoExecuterInsertUtils.getInsertAnySql(" ", rows, "mysql")).hasMessage("表名不能为空");
        assertThatThrownBy(() -> DaoExecuterInsertUtils.getInsertAnySql("t", List.of(), "mysql")).hasMessage("insert字段不能为空");

        // The set columns come first, then the where columns joined by and. The parameters follow
        // the same order: set values, then where values.
        assertThat(DaoExecuterUpdateUtils.getUpdateAnySql("t", row(1, "a"), row(2, "b"))).isEqualTo("update t set id=?,name=? where id=? and name=?");
        assertThat(values(DaoExecuterUpdateUtils.getUpdateAnyParams(Map.of("name", "x"), Map.of("id", 3)))).containsExactly("name=x", "id=3");
        assertThatThrownBy(() -> DaoExecuterUpdateUtils.getUpdateAnySql("t", Map.of(), row(1, "a"))).hasMessage("update字段不能为空");
        // A null where map is refused just like an empty one.
        assertThatThrownBy(() -> DaoExecuterUpdateUtils.getUpdateAnySql("t", row(1, "a"), null)).hasMessage("where字段不能为空");

        assertThat(DaoExecuterDeleteUtils.getDeleteAnySql("t", row(1, "a"))).isEqualTo("delete from t where id=? and name=?");
        // One placeholder per id: three ids give (?,?,?).
        assertThat(DaoExecuterDeleteUtils.getDeleteByIdsSql("t", "id", List.of(1, 2, 3))).isEqualTo("delete from t where id in (?,?,?)");
        assertThat(values(DaoExecuterDeleteUtils.getDeleteByIdsParams("id", List.of(1, 2)))).containsExactly("id=1", "id=2");
        assertThatThrownBy(() -> DaoExecuterDeleteUtils.getDeleteAnySql("t", Map.of())).hasMessage("where字段不能为空");
        assertThatThrownBy(() -> DaoExecuterDeleteUtils.getDeleteByIdsSql(null, "id", List.of(1))).hasMessage("表名不能为空");
    }

    @Test
    void sortBuildsOrderByOnlyFromPlainNamesAndDirections() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Sql.sort reads its columns from the current request, so a mock request is bound here and
        // unbound in finally.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            // With no attribute, no arguments give an empty string. A default column gives " order
            // by id", and false drops the order by prefix.
            assertThat(Sql.sort()).isEqualTo("");
            assertThat(Sql.sort("id")).isEqualTo(" order by id");
            assertThat(Sql.sort(false, "id")).isEqualTo("id");
            request.setAttribute(Sql.YVANUI_SORT, List.of(Map.of("colId", "t.name", "sort", "asc"), Map.of("colId", "id", "sort", "DESC")));
            // The YVANUI_SORT attribute overrides the default x. A dotted column name is allowed,
            // and each direction keeps its case.
            assertThat(Sql.sort("x")).isEqualTo(" order by t.name asc,id DESC");
            assertThat(Sql.sort(false, "x")).isEqualTo("t.name asc,id DESC");
            request.setAttribute(Sql.YVANUI_SORT, List.of(Map.of("colId", "id", "sort", "asc"), Map.of("colId", "(select 1)", "sort", "asc")));
            // One unsafe column, with parentheses and a space, drops the whole clause, including
            // the default.
            assertThat(Sql.sort("x")).isEqualTo("");
            request.setAttribute(Sql.YVANUI_SORT, List.of(Map.of("colId", "id", "sort", "asc;")));
            // A direction with a trailing semicolon is likewise refused.
            assertThat(Sql.sort("x")).isEqualTo("");
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void replaceParamEscapesForEachDialect() {
        // MySQL backslash-escapes the quote, the backslash and the newline. Oracle only doubles
        // the quote and leaves the backslash. Null becomes an empty string.
        assertThat(Sql.replaceParam("mysql", "a'b\\c\n")).isEqualTo("a\\'b\\\\c\\n");
        assertThat(Sql.replaceParam("oracle", "a'b\\c")).isEqualTo("a''b\\c");
        assertThat(Sql.replaceParam("mysql", null)).isEqualTo("");
        // For LIKE, % and _ are also escaped with a backslash.
        assertThat(Sql.replaceParamLike("mysql", "5%_")).isEqualTo("5\\%\\_");
    }

    @Test
    void dbValueUtilsReadsItsDateFormats() {
        // Accepted forms: a plain date, a date with time, a time alone, and a run of digits read
        // as epoch milliseconds. A blank string gives null; a year-month string throws.
        assertThat(DbValueUtils.str2Date("2024-03-04")).isEqualTo(new DateTime(2024, 3, 4, 0, 0));
        assertThat(DbValueUtils.str2Date("2024-03-04 05:06:07")).isEqualTo(new DateTime(2024, 3, 4, 5, 6, 7));
        // 5 × 3600 + 6 × 60 + 7 = 18367 s, which is 18,367,000 ms into the day.
        assertThat(DbValueUtils.str2Date("05:06:07").getMillisOfDay()).isEqualTo((5 * 3600 + 6 * 60 + 7) * 1000);
        assertThat(DbValueUtils.str2Date("1700000000000").getMillis()).isEqualTo(1700000000000L);
        assertThat(DbValueUtils.str2Date(" ")).isNull();
        assertThatThrownBy(() -> DbValueUtils.str2Date("2024-03")).hasMessageContaining("不支持的日期格式");

        java.util.Date date = new java.util.Date(1700000000123L);
        // The 123 ms are dropped: 1700000000123 becomes 1700000000000.
        assertThat(DbValueUtils.toTimestamp(date)).isEqualTo(new Timestamp(1700000000000L));
        assertThat(DbValueUtils.toTime("05:06:07").toString()).isEqualTo("05:06:07");
        // An Integer is not a supported date type, so toTimestamp throws.
        assertThatThrownBy(() -> DbValueUtils.toTimestamp(42)).hasMessage("不支持的日期类型");
    }
}
