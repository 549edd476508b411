/*
 * Checks the keys and values that the ResultModel map factories write, how putAppReturnMap nests a
 * result inside its own data, and that SqlContext keeps one message list per thread until it is
 * closed.
 */
package com.torrorex.galaxis.mvc;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResultModelTest {

    @Test
    void factoriesWriteTheirKeys() {
        // containsExactly also checks entry order, so the map must keep insertion order: success,
        // then state, then data.
        assertThat(ResultModel.newSuccess("d")).containsExactly(Map.entry("success", true), Map.entry("state", "M00000"), Map.entry("data", "d"));
        assertThat(ResultModel.newFail("bad", "E1")).containsEntry("success", false).containsEntry("msg", "bad").containsEntry("state", "E1");
        Pagination pagination = new Pagination();
        pagination.setCount(42);
        assertThat(ResultModel.newBootstrapPaginationData(pagination, List.of(1))).containsEntry("total", 42).containsEntry("rows", List.of(1));
        assertThat((Map<String, Object>) ResultModel.newEasyuiResult(3, "r")).containsOnlyKeys("total", "rows");
        assertThat(ResultModel.mobileReturnError("m", "E2")).containsEntry("data", Map.of()).containsEntry("errCode", "E2")
                .containsEntry("success", false).containsEntry("message", "m");
        assertThat(ResultModel.mobileReturnMap(true, "m", null)).containsEntry("errCode", null).containsKey("data");
        // An empty string passed as data must be stored as null.
        assertThat(ResultModel.appReturnMap(1, "ok", "")).containsEntry("data", null);
        // The third argument of appReturnError must not appear as any value.
        assertThat(ResultModel.appReturnError(0, "no", "detail")).doesNotContainValue("detail");
        assertThat(ResultModel.appReturnOk()).containsEntry("status", 1).containsEntry("msg", "请求成功");
        assertThat(ResultModel.resultMap(2, "m", "d")).containsExactly(Map.entry("status", 2), Map.entry("msg", "m"), Map.entry("data", "d"));
    }

    @Test
    void putAppReturnMapCopiesTheResultIntoData() {
        ResultModel result = ResultModel.appReturnMap(1, "ok", "d");
        result.put("extra", 5);
        // After the result is passed to itself, data holds the old data and extra entries but not
        // status or msg, which stay at the top level.
        result.putAppReturnMap(result);
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        assertThat(data).containsOnlyKeys("data", "extra");
        assertThat(result).containsEntry("status", 1).containsEntry("msg", "ok");

        ResultModel kept = ResultModel.appReturnMap(1, "ok");
        // With false as the second argument, status and msg are also copied into data.
        kept.putAppReturnMap(kept, false);
        assertThat((Map<String, Object>) kept.get("data")).containsKeys("status", "msg");
    }

    @Test
    void sqlContextCollectsMessagesPerThreadUntilClosed() throws Exception {
        try (SqlContext context = new SqlContext()) {
            SqlContext.add("select 1");
            SqlContext.add("select 2");
            // A message added on another thread must not reach this thread's list.
            Thread other = new Thread(() -> SqlContext.add("elsewhere"));
            other.start();
            other.join();
            assertThat(SqlContext.current()).containsExactly("select 1", "select 2");
        }
        // Closing the context at the end of the try block empties the current thread's list.
        assertThat(SqlContext.current()).isEmpty();
    }
}
