/*
 * Declares beans the component scan registers: a JSON-RPC adder, a controller that echoes a
 * validated Order, and Order validators, one of which fails during init and one during its check.
 * WebTest then drives them over HTTP and through injected beans. It covers JSON error answers,
 * static folders and their Cache-Control headers, and the echo headers. It also covers the RPC
 * path, a validation run, VoHelper table grouping and the compile client bean.
 */
package com.torrorex.galaxis;

import static org.assertj.core.api.Assertions.assertThat;

import com.googlecode.jsonrpc4j.spring.AutoJsonRpcServiceImpl;
import com.torrorex.galaxis.groovy.annotation.VoField;
import com.torrorex.galaxis.groovy.annotation.VoTable;
import com.torrorex.galaxis.groovy.voResolver.VoHelper;
import com.torrorex.galaxis.script.ScriptCompiler;
import com.torrorex.galaxis.validate.AbstractValidator;
import com.torrorex.galaxis.validate.ValidateResultType;
import com.torrorex.galaxis.validate.ValidationManager;
import com.torrorex.galaxis.validate.ValidationResult;
import com.torrorex.galaxis.validate.ValidationResults;
import com.torrorex.galaxis.validate.impl.ScanValidatorManager;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.SneakyThrows;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * What callers of the framework supply: a JSON-RPC service, an MVC handler with a validated JSON
 * body, and validators of one entity. Top level, so that the program's component scan finds them.
 */
@AutoJsonRpcServiceImpl
@Component
class CalcImpl implements Calc {
    @Override
    public int add(int a, int b) {
        // Reached by the RPC test: add(2, 3) answers 5.
        return a + b;
    }
}

@RestController
class BodyController {
    @PostMapping("/test/body")
    public Object body(@Valid @RequestBody Order order) {
        // Returns the order unchanged, so a body that passes @Valid comes back with its own
        // fields.
        return order;
    }
}

@Data
class Order {
    /**
     * no must not be blank and qty must be at most 10. VoTable/VoField place no in table t_order
     * as order_no and qty in t_line as qty.
     */
    @NotBlank
    @VoTable("t_order")
    @VoField("order_no")
    private String no;
    @Max(10)
    @VoTable("t_line")
    @VoField("qty")
    private int qty;
}

@Component
class OrderValidators extends ScanValidatorManager<Order> {
}

@Component
class QtyValidator extends AbstractValidator<Order> {
    /**
     * Counts runs of a load init action. Both validators register an action under the key load,
     * and the validation test expects one run in total after resetting it to 0.
     */
    static final AtomicInteger LOADS = new AtomicInteger();

    @Override
    public String getTag() {
        return "qty";
    }

    @Override
    public Map<String, Runnable> Init(Order order) {
        // The broken action throws, so the run records an init error carrying no data and carries
        // on.
        return Map.of("load", LOADS::incrementAndGet, "broken", () -> {
            throw new IllegalStateException("no data");
        });
    }

    @Override
    public void DoValidate(Order order, String key, ValidationResults results) {
        // qty above 5 adds a warning: the validation test's 7 triggers it.
        if (order.getQty() > 5) {
            results.addResult(new ValidationResult("qty over 5", order, "qty", ValidateResultType.Warning, this));
        }
    }
}

@Component
class NoValidator extends AbstractValidator<Order> {
    @Override
    public String getTag() {
        return "no";
    }

    @Override
    public Map<String, Runnable> Init(Order order) {
        // Same key load as QtyValidator, so the two registrations collapse into one run.
        return Map.of("load", QtyValidator.LOADS::incrementAndGet);
    }

    @Override
    public void DoValidate(Order order, String key, ValidationResults results) {
        // Always throws. The run records a check error with cannot check A1 instead of stopping.
        throw new IllegalArgumentException("cannot check " + order.getNo());
    }
}

class WebTest extends AppTestBase {

    @Autowired
    ValidationManager validationManager;

    @Autowired
    VoHelper voHelper;

    @Autowired
    ApplicationContext context;

    @Test
    void mvcErrorsAnswerJsonFailures() {
        // A post with no photo part fails with 500. The JSON data carries errorMsg and the request
        // URL. The body must not echo the cookie value, a stack trace or the name of the resolver
        // class.
        HttpResponse<String> noPhoto = post("/huawei/file/upload", "", "Cookie", "token=secret");
        assertThat(noPhoto.statusCode()).isEqualTo(500);
        Map<String, Object> data = (Map<String, Object>) json(noPhoto).get("data");
        assertThat(data).containsKey("errorMsg").containsEntry("url", "http://127.0.0.1:" + port + "/huawei/file/upload");
        assertThat(noPhoto.body()).doesNotContain("token=secret", "errorTrace", "RequestParamMethodArgumentResolver");

        String jsonType = "application/json";
        // An unparsable body gets the JSON conversion message.
        assertThat(json(post("/test/body", "{oops", "Content-Type", jsonType))).containsEntry("msg", "json convert failure!");
        // A blank no and qty 11 (over the limit of 10) break both constraints, so data has exactly
        // those two keys.
        Map<String, Object> invalid = json(post("/test/body", "{\"no\":\"\",\"qty\":11}", "Content-Type", jsonType));
        assertThat(invalid).containsEntry("success", false).containsEntry("msg", "validate error");
        assertThat((Map<String, Object>) invalid.get("data")).containsOnlyKeys("no", "qty");
        assertThat(json(post("/test/body", "{\"no\":\"A1\",\"qty\":1}", "Content-Type", jsonType))).containsEntry("no", "A1");

        HttpResponse<String> e401 = get("/error/401");
        assertThat(e401.statusCode()).isEqualTo(401);
        assertThat(json(e401)).containsEntry("success", false).containsEntry("msg", "401 无权访问");
        HttpResponse<String> e404 = get("/error/404");
        assertThat(e404.statusCode()).isEqualTo(404);
        assertThat(json(e404)).containsEntry("msg", "404 资源不存在");
    }

    @Test
    @SneakyThrows
    void staticRoutesServeFoldersWithTheirCaching() {
        // The files folder may not exist yet, so it is created first.
        Files.createDirectories(ROOT.resolve("files"));
        Files.writeString(ROOT.resolve("files/kept.txt"), "kept");
        Files.writeString(ROOT.resolve("public/fresh.txt"), "fresh");

        HttpResponse<String> cached = get("/files/kept.txt");
        assertThat(cached.body()).isEqualTo("kept");
        // 2592000 seconds is 30 days for /files. /public answers no-store.
        assertThat(cached.headers().firstValue("Cache-Control")).contains("max-age=2592000");
        HttpResponse<String> fresh = get("/public/fresh.txt");
        assertThat(fresh.body()).isEqualTo("fresh");
        assertThat(fresh.headers().firstValue("Cache-Control")).contains("no-store");
    }

    @Test
    @SneakyThrows
    void echoFilterMarksResponsesExceptIgnoredPaths() {
        // A normal /api call carries both WOTU-HOST and WOTU-COST. The /public/quiet path is among
        // those the filter skips, so it gets no WOTU-HOST.
        HttpResponse<String> echoed = get("/api/ok");
        assertThat(echoed.headers().firstValue("WOTU-HOST")).isPresent();
        assertThat(echoed.headers().firstValue("WOTU-COST")).isPresent();

        Files.createDirectories(ROOT.resolve("public/quiet"));
        Files.writeString(ROOT.resolve("public/quiet/q.txt"), "q");
        HttpResponse<String> quiet = get("/public/quiet/q.txt");
        assertThat(quiet.body()).isEqualTo("q");
        assertThat(quiet.headers().firstValue("WOTU-HOST")).isEmpty();
    }

    @Test
    void jsonRpcServicesAreExportedAtTheirPath() {
        // A JSON-RPC 2.0 call of add with params [2, 3] on /rpc/calc gives result 5.
        Map<String, Object> answer = json(post("/rpc/calc", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"add\",\"params\":[2,3]}",
                "Content-Type", "application/json"));
        assertThat(answer).containsEntry("result", 5);
    }

    @Test
    void validationRunsInitActionsOnceAndKeepsGoingAfterErrors() {
        // The counter is static and shared, so it is reset before counting.
        QtyValidator.LOADS.set(0);
        Order order = new Order();
        order.setNo("A1");
        order.setQty(7);

        ValidationResults results = validationManager.Execute(order);

        // One load for two registrations. The three results are the init error, the check error
        // and the qty warning for 7.
        assertThat(QtyValidator.LOADS).hasValue(1);
        assertThat(results.getValidationResults()).extracting(ValidationResult::getMessage)
                .anyMatch(m -> m.contains("初始化数据异常") && m.contains("no data"))
                .anyMatch(m -> m.contains("校验执行异常") && m.contains("cannot check A1"))
                .contains("qty over 5")
                .hasSize(3);
    }

    @Test
    void voHelperGroupsFieldsByTableAndValidatesJson() {
        Order order = new Order();
        order.setNo("A1");
        order.setQty(3);
        // Table names match without regard to case: T_ORDER finds the t_order field.
        assertThat(voHelper.groupByTable(order, "T_ORDER")).isEqualTo(Map.of("order_no", "A1"));
        assertThat(voHelper.groupByTable(order, "t_line")).isEqualTo(Map.of("qty", 3));

        // The same blank no and qty 11 as the HTTP test give two results.
        ValidationResults results = voHelper.fillValidate(new JsonWapper(Map.of("no", "", "qty", 11)), Order.class);
        assertThat(results.getValidationResults()).extracting(ValidationResult::getMessage).hasSize(2);
    }

    @Test
    void compileClientIsMadeForTheConfiguredPath() {
        // The autoCompileClient bean carries the configured client path ./client.
        assertThat(context.getBean("autoCompileClient", ScriptCompiler.class).getClient()).isEqualTo("./client");
    }
}
