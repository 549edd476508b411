/*
 * Runs scripts end to end: a Groovy class written in @BeforeAll is called as POST
 * /api/<path>@<method> with a JSON args array. The tests check plain-text and map answers,
 * injected beans, data source switching, bean validation and the failure messages. One test calls
 * WotuGroovyService directly to check what a call leaves on the calling thread.
 */
package com.torrorex.galaxis;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.torrorex.galaxis.groovy.WotuGroovyService;
import com.torrorex.galaxis.mvc.Model;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionSynchronizationManager;

class GroovyServletTest extends AppTestBase {

    @BeforeAll
    static void scripts() {
        // The file sits under g/, so its script path is g/Api; Person is in the same file for the
        // @Valid argument.
        script("g/Api.groovy", "package g\n"
                + "import com.baomidou.dynamic.datasource.annotation.DS\n"
                + "import com.torrorex.galaxis.groovy.jdbc.Dao\n"
                + "import com.torrorex.galaxis.validate.ValidationUtils\n"
                + "import org.springframework.beans.factory.annotation.Autowired\n"
                + "import org.springframework.beans.factory.annotation.Qualifier\n"
                + "import javax.validation.Valid\n"
                + "import javax.validation.constraints.NotBlank\n"
                + "class Api {\n"
                + "  static String hi(String name, int times) { 'hi ' * times + name }\n"
                + "  static Map add(Map nums) { [sum: nums.a + nums.b] }\n"
                + "  static Map check(@Valid Person p) { [name: p.name] }\n"
                + "  static Map inject(String x, @Autowired ValidationUtils v, @Autowired @Qualifier('dao') Object dao) {\n"
                + "    [x: x, validation: v != null, dao: dao.getClass().simpleName] }\n"
                + "  @DS('master') static String queryDb() { Dao.getDbType() }\n"
                + "  static Object broken() { throw new IllegalStateException('broken') }\n"
                + "}\n"
                + "class Person { @NotBlank String name }\n");
    }

    @Test
    void runsScriptMethodsOverHttp() {
        // Arguments are positional, so "bob" and 2 fill name and times, and 'hi ' * 2 repeats the
        // text into "hi hi bob"; the String result comes back as text/plain, not JSON.
        HttpResponse<String> text = post("/api/g/Api@hi", "{\"args\":[\"bob\",2]}");
        assertThat(text.body()).isEqualTo("hi hi bob");
        assertThat(text.headers().firstValue("Content-Type").get()).startsWith("text/plain");

        assertThat(json(post("/api/g/Api@add", "{\"args\":[{\"a\":2,\"b\":3}]}"))).containsEntry("sum", 5);
        // Only x comes from args; the @Autowired parameters get beans, the @Qualifier('dao') one
        // the bean named dao, whose class is Dao.
        assertThat(json(post("/api/g/Api@inject", "{\"args\":[\"x1\"]}")))
                .containsEntry("x", "x1").containsEntry("validation", true).containsEntry("dao", "Dao");
        // @DS('master') picks the data source for this call, and Dao.getDbType reports mysql for
        // it.
        assertThat(post("/api/g/Api@queryDb", "{}").body()).isEqualTo("mysql");
    }

    @Test
    void validatesJsonObjectArgumentsMarkedValid() {
        assertThat(json(post("/api/g/Api@check", "{\"args\":[{\"name\":\"ann\"}]}"))).containsEntry("name", "ann");
        // A blank name breaks @NotBlank, so the answer is a failure whose msg starts with the
        // field name.
        Map<String, Object> fail = json(post("/api/g/Api@check", "{\"args\":[{\"name\":\"\"}]}"));
        assertThat(fail).containsEntry("success", false);
        assertThat((String) fail.get("msg")).startsWith("name");
    }

    @Autowired
    WotuGroovyService service;

    @Test
    void scriptCallsLeaveNoTransactionOrDataSourceOnTheirThread() {
        // The failed validation returns a Model instead of throwing; afterwards no transaction is
        // active on this thread, and after the @DS call the data source stack is empty.
        assertThat(((Model) service.execute("g/Api", "check", new Object[]{Map.of("name", "")})).isSuccess()).isFalse();
        assertThat(TransactionSynchronizationManager.isActualTransactionActive()).isFalse();
        assertThat(service.execute("g/Api", "queryDb", new Object[0])).isEqualTo("mysql");
        assertThat(DynamicDataSourceContextHolder.peek()).isNull();
    }

    @Test
    void answersFailuresForBadPathsUnknownMethodsAndScriptErrors() {
        // A path without @method is refused with HTTP 500 and a message naming the path after
        // /api.
        HttpResponse<String> noMethod = post("/api/g/Api", "{}");
        assertThat(noMethod.statusCode()).isEqualTo(500);
        assertThat(json(noMethod)).containsEntry("success", false).containsEntry("msg", "非法路径:/g/Api");
        assertThat(json(post("/api/g/Api@nope", "{}"))).containsEntry("msg", "没有找到方法:nope");
        assertThat(json(post("/api/g/Api@broken", "{}"))).containsEntry("msg", "broken");
        // A path with a single quote gets its own message, and an unknown script class answers
        // success false.
        assertThat(json(post("/api/g/'Api@hi", "{}"))).containsEntry("msg", "非法请求路径");
        assertThat(json(post("/api/g/Missing@hi", "{}"))).containsEntry("success", false);
    }

    @Test
    void getAnswersOkReloadAndMeta() {
        // Over GET, /api/ok answers OK, /api/~ a success object with three entries, and any other
        // path a fixed placeholder text.
        assertThat(get("/api/ok").body()).isEqualTo("OK");
        assertThat(json(get("/api/~"))).containsEntry("success", true).hasSize(3);
        assertThat(get("/api/anything").body()).isEqualTo("还没有完成 api meta 内容");
    }
}
