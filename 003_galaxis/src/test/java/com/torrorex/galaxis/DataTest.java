package com.torrorex.galaxis;

import static org.assertj.core.api.Assertions.assertThat;

import com.torrorex.galaxis.groovy.jdbc.DaoExtention;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * A caller's extra columns for every insert and update (top level, so that the program's component
 * scan finds it).
 */
@Component
class AuditFields implements DaoExtention {
    @Override
    public Map<String, Object> insertSqlFields() {
        return Map.of("created_by", "ext");
    }

    @Override
    public Map<String, Object> updateSqlFields() {
        return Map.of("updated_by", "ext");
    }
}

class DataTest extends AppTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @BeforeAll
    static void scripts() {
        script("d/Data.groovy", "package d\n"
                + "import com.torrorex.galaxis.groovy.jdbc.Dao\n"
                + "import com.torrorex.galaxis.groovy.mybatis.Sql\n"
                + "import com.torrorex.galaxis.groovy.annotation.NoTransaction\n"
                + "import com.baomidou.mybatisplus.extension.plugins.pagination.Page\n"
                + "class Data {\n"
                + "  static List writes() {\n"
                + "    [Dao.insertAny('t_item', [id: 1, name: 'a']),\n"
                + "     Dao.insertAnyBatch('t_item', [[id: 2, name: 'b'], [id: 3, name: 'c'], [id: 4, name: 'd']]),\n"
                + "     Dao.updateAny('t_item', [name: 'B'], [id: 2]),\n"
                + "     Dao.deleteAny('t_item', [id: 3]),\n"
                + "     Dao.deleteByIds('t_item', 'id', [1, 4])] }\n"
                + "  static Object writeThenFail() { Dao.insertAny('t_item', [id: 5, name: 'x']); throw new RuntimeException('after write') }\n"
                + "  @NoTransaction('kept') static Object keepThenFail() { Dao.insertAny('t_item', [id: 6, name: 'y']); throw new RuntimeException('after write') }\n"
                + "  static Object queryThenFail() { Dao.insertAny('t_item', [id: 7, name: 'z']); throw new RuntimeException('after write') }\n"
                + "  static Map mapped() {\n"
                + "    [rows: Dao.selectListAny('t.all'), one: Dao.selectOneAny('t.one', [id: 1]),\n"
                + "     ins: Dao.execInsertSql('t.ins', [id: 10, name: 'm']), upd: Dao.execUpdateSql('t.upd', [id: 10, name: 'n']),\n"
                + "     save: Dao.save('t.upd', [id: 1, name: 's']), remove: Dao.remove('t.del', [id: 10]),\n"
                + "     call: Dao.call('p_item_add', [11, 'p'])] }\n"
                + "  static Object queryGrid() {\n"
                + "    Dao.selectListAny('t.grid', [where: Sql.filter(' and name', 'name') + Sql.filter(' and id', 'id') + Sql.filter(' and stamp', 'stamp'),\n"
                + "                                 order: Sql.sort()])*.id }\n"
                + "  static Object paged() {\n"
                + "    Dao.insertAnyBatch('t_item', (100..699).collect { [id: it, name: 'n'] })\n"
                + "    Dao.selectListAny('t.all', [page: new Page(1, 1000)]).size() }\n"
                + "}\n");
    }

    @BeforeEach
    void tables() {
        jdbc.execute("drop table if exists t_item");
        jdbc.execute("create table t_item (id int primary key, name varchar(50), price decimal(10,2), rate decimal(18,8), stamp datetime null,"
                + " created_by varchar(20), updated_by varchar(20))");
        jdbc.execute("drop procedure if exists p_item_add");
        jdbc.execute("create procedure p_item_add(in pid int, in pname varchar(50)) insert into t_item(id, name) values (pid, pname)");
    }

    @AfterEach
    void drop() {
        jdbc.execute("drop procedure if exists p_item_add");
        jdbc.execute("drop table if exists t_item");
    }

    private List<Map<String, Object>> rows() {
        return jdbc.queryForList("select id, name, created_by, updated_by from t_item order by id");
    }

    @Test
    void tableWritesFromScriptsAnswerCountsAndAddExtensionFields() {
        assertThat(post("/api/d/Data@writes", "{}").body()).isEqualTo("[1,3,1,1,2]");
        assertThat(rows()).containsExactly(Map.of("id", 2, "name", "B", "created_by", "ext", "updated_by", "ext"));
    }

    @Test
    void writesRollBackOnErrorUnlessNoTransactionOrQueryName() {
        assertThat(json(post("/api/d/Data@writeThenFail", "{}"))).containsEntry("msg", "after write");
        post("/api/d/Data@keepThenFail", "{}");
        post("/api/d/Data@queryThenFail", "{}");
        assertThat(rows()).extracting(r -> r.get("id")).containsExactly(6, 7);
    }

    @Test
    void mapperStatementsAndProceduresFromScripts() {
        jdbc.update("insert into t_item(id, name, price, stamp) values (1, 'null', 1.50, '2024-01-02 03:04:05')");
        long millis = jdbc.queryForObject("select stamp from t_item", java.sql.Timestamp.class).getTime();

        Map<String, Object> answer = json(post("/api/d/Data@mapped", "{}"));

        Map<String, Object> row = ((List<Map<String, Object>>) answer.get("rows")).get(0);
        assertThat(row).containsEntry("name", "").containsEntry("price", "1.50").containsEntry("stamp", millis);
        assertThat((Map<String, Object>) answer.get("one")).containsEntry("id", 1);
        assertThat(answer).containsEntry("ins", 1).containsEntry("upd", 1).containsEntry("save", 1).containsEntry("remove", 1);
        assertThat(rows()).extracting(r -> r.get("id") + ":" + r.get("name")).containsExactly("1:s", "11:p");
    }

    @Test
    void sqlServletAnswersRowsOfAStatement() {
        jdbc.update("insert into t_item(id, name, stamp, rate) values (1, 'a', '2026-05-01 10:00:00', 0.00000001), (2, 'b', null, 2)");
        Map<String, Object> answer = json(post("/sql/t.all", ""));
        assertThat(answer).containsEntry("success", true);
        assertThat((List<Map<String, Object>>) answer.get("data")).extracting(r -> r.get("name") + ":" + r.get("stamp") + ":" + r.get("rate"))
                .containsExactly("a:1777629600000:0.00000001", "b:null:2.00000000");
        assertThat(json(post("/sql/t.one", "{\"args\":[{\"id\":2}]}")).get("data").toString()).contains("name=b");
        assertThat(json(post("/sql/t.all", "{\"db\":\"master\"}")).get("data")).isEqualTo(answer.get("data"));
    }

    @Test
    void gridFilterAndSortBecomeSql() {
        jdbc.update("insert into t_item(id, name, stamp) values (1, 'ann', '2024-01-01 10:00:00'), (2, 'anna', '2024-01-05 10:00:00'),"
                + " (3, 'bob', '2024-02-01 10:00:00'), (4, 'a_b', null), (5, 'cat', null)");
        String desc = "[{'colId':'id','sort':'desc'}]";
        assertThat(grid("{'name':{'filterType':'text','type':'startsWith','filter':'an'}}", desc)).isEqualTo("[2,1]");
        assertThat(grid("{'name':{'filterType':'text','type':'contains','filter':'_'}}", "[]")).isEqualTo("[4]");
        assertThat(grid("{'name':{'filterType':'text','type':'equals','filter':'x\\u0027 or \\u0027a\\u0027=\\u0027a'}}", "[]")).isEqualTo("[]");
        assertThat(grid("{'id':{'filterType':'number','type':'inRange','filter':4,'filterTo':2}}", "[]")).isEqualTo("[2,3,4]");
        assertThat(grid("{'id':{'filterType':'number','type':'greaterThan','filter':3}}", desc)).isEqualTo("[5,4]");
        assertThat(grid("{'name':{'filterType':'set','filter':[{'id':'cat'},{'id':'bob'}]}}", "[]")).isEqualTo("[3,5]");
        assertThat(grid("{'name':{'filterType':'set','filter':[]}}", "[]")).isEqualTo("[]");
        assertThat(grid("{'stamp':{'filterType':'date','type':'inRange','dateFrom':'2024-01-31','dateTo':'2024-01-01'}}", "[]"))
                .isEqualTo("[1,2]");
        assertThat(grid("{'stamp':{'filterType':'date','type':'inRange','dateFrom':'2024-01-01','dateTo':'2024-01-05'}}", "[]"))
                .isEqualTo("[1,2]");
        assertThat(grid("{}", "[{'colId':'id desc,(select 1)','sort':'desc'}]")).isEqualTo("[1,2,3,4,5]");
        assertThat(grid("{}", "[{'colId':'id','sort':'down'}]")).isEqualTo("[1,2,3,4,5]");
    }

    /**
     * Models written with ' for ".
     */
    private String grid(String filterModel, String sortModel) {
        String body = "{'args':[],'filterModel':" + filterModel + ",'sortModel':" + sortModel + "}";
        return post("/api/d/Data@queryGrid", body.replace('\'', '"')).body();
    }

    @Test
    void pageSizeIsCappedAt500() {
        assertThat(post("/api/d/Data@paged", "{}").body()).isEqualTo("500");
    }

    @Test
    @SneakyThrows
    void changedMapperXmlIsUsedByTheNextCall() {
        assertThat(post("/sql/hot.v", "").body()).contains("\"v\":1");
        Files.writeString(ROOT.resolve("mapper/hot.xml"), mapper("hot", "<select id=\"v\" resultType=\"map\">select 2 as v</select>"));
        String answer = "";
        for (int i = 0; i < 50 && !answer.contains("\"v\":2"); i++) {
            Thread.sleep(200);
            answer = post("/sql/hot.v", "").body();
        }
        assertThat(answer).contains("\"v\":2");
    }
}
