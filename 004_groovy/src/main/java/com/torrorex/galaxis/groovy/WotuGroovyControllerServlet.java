/*
 * HTTP entry point that runs script methods: a POST to <contextPath>/<path>@<method> reads a JSON
 * body or multipart upload, checks and trims the path, and calls the service inside a transaction.
 * The reply is plain text for a String result, JSON for any other non-null result, and nothing for
 * null; a thrown exception becomes a failure model with status 500. GET serves only maintenance
 * routes: "/~" rebuilds the script engine, "/ok" answers OK, and any other path gets placeholder
 * text. The parsed body is cached on the request so the stream is read once.
 */
package com.torrorex.galaxis.groovy;

import com.torrorex.galaxis.FileUtilExt;
import com.torrorex.galaxis.JsonWapper;
import com.torrorex.galaxis.Tuple;
import com.torrorex.galaxis.YvanUtil;
import com.torrorex.galaxis.groovy.jdbc.TransactionService;
import com.torrorex.galaxis.mvc.HttpUtils;
import com.torrorex.galaxis.mvc.Model;
import com.torrorex.galaxis.mvc.ModelOps;

import groovy.lang.GroovyRuntimeException;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WotuGroovyControllerServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(WotuGroovyControllerServlet.class);

    /**
     * Request attribute under which the parsed body is stored, since the servlet input stream can
     * be read only once.
     */
    private static final String BODY_PARSED = "__BODY_PARSED__";

    @Autowired
    private WotuGroovyProperties properties;

    @Autowired
    private WotuGroovyService wotuGroovyService;

    @Autowired
    private TransactionService transactionService;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) {
        String url = request.getRequestURI();
        // With contextPath "/groovy", "/groovy/~" becomes "/~"; unlike doPost, the URI is not
        // normalized first.
        if (url.startsWith(properties.getContextPath())) {
            url = url.substring(properties.getContextPath().length());
        }
        // Only IllegalStateException from refresh turns into a JSON failure; other exceptions
        // leave doGet.
        if (url.equalsIgnoreCase("/~")) {
            try {
                this.wotuGroovyService.refresh();
            } catch (IllegalStateException e) {
                try {
                    HttpUtils.writeToResponse(resp, "application/json;charset=utf-8"
                            , YvanUtil.toJson(ModelOps.newFail(e.getMessage())));
                } catch (Exception e2) {
                    log.error("error", e2);
                }
                return;
            }
            try {
                HttpUtils.writeToResponse(resp, "application/json;charset=utf-8"
                        , YvanUtil.toJson(ModelOps.newSuccess()));
            } catch (Exception e) {
                log.error("error" + e);
            }
            return;

        } else if ("/ok".equalsIgnoreCase(url)) {
            HttpUtils.writeToResponse(resp, "text/plain", "OK");
            return;
        }

        String content = "还没有完成 api meta 内容";
        HttpUtils.writeToResponse(resp, "text/javascript;charset=utf-8", content);
    }

    /**
     * doPost,在目前设计中,只design客户端app外部传入请求
     * 其他java代码,不应该直接调用它,而是要运用@Autowired来操作工程化的服务
     *
     * @param request
     * @param resp
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) {
        String url = request.getRequestURI();
        url = FileUtilExt.normalizePath(url);
        if (url.startsWith(properties.getContextPath())) {
            url = url.substring(properties.getContextPath().length());
        }

        Object result;
        try {

            // Fail models returned by execute, such as illegal paths or validation failures, go
            // out with status 200; only thrown exceptions set 500.
            result = this.execute(url);
        } catch (Exception e) {
            result = ProcessException(e);
            resp.setStatus(500);
        }

        try {
            if (result instanceof String) {
                HttpUtils.writeToResponse(resp, "text/plain;charset=utf-8", (String) result);
            } else {
                if (result != null) {
                    HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
                }
            }
        } catch (Exception e) {
            log.error("error at response", e);
        }

    }

    /**
     * Static so other code can reuse it: it unwraps one reflection layer, logs, and takes the
     * message, or toString when the message is null, so a bare NullPointerException yields its
     * class name.
     */
    public static ModelOps ProcessException(Throwable e) {
        if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException) e).getTargetException();
        }
        log.error("error at execute", e);
        ModelOps modelOps = new ModelOps();
        if (e instanceof GroovyRuntimeException) {
            GroovyRuntimeException groovyEx = (GroovyRuntimeException) e;
            modelOps.setMsg(groovyEx.getMessage());
        } else {
            if (e.getMessage() == null) {
                modelOps.setMsg(e.toString());
            } else {
                modelOps.setMsg(e.getMessage());
            }
        }
        modelOps.setSuccess(false);
        modelOps.setData(null);
        return modelOps;
    }

    /**
     * 按路径执行脚本方法
     *
     * @param path
     * @return
     */
    public Object execute(String path) {
        // For "/com/x/api/Order@list", v1 ends as "com/x/api/Order" after the checks and trimming
        // below and v2 is "list"; without "@" parsePath throws and doPost answers 500.
        Tuple<String, String> tuplePath = this.parsePath(path);
        // Only the path part is checked; the method name after "@" is not.
        if (tuplePath.v1.contains("\"") || tuplePath.v1.contains("'")) {
            return Model.newFail("非法请求路径");
        }
        if (tuplePath.v1.contains("..")) {
            return Model.newFail("非法请求路径");
        }
        //清除头部的 /  .  这些玩意
        while (tuplePath.v1.startsWith("/") || tuplePath.v1.startsWith("."))
            tuplePath.v1 = tuplePath.v1.substring(1);

        JsonWapper jw = this.parseToJsonWapper();
        // Request values come from the "args" entry; for multipart requests it holds the uploaded
        // file list.
        Object[] argsBody = jw.asObject(Object[].class, "args");

        // An outer data source key and transaction wrap the service call, which may push and begin
        // its own.
        wotuGroovyService.setDataSource(tuplePath.v1, tuplePath.v2);
        // Commits on return, fail models included; on exception rolls back and rethrows so doPost
        // reports the error.
        TransactionStatus transactionStatus = transactionService.begin();
        try {
            Object obj = wotuGroovyService.execute(tuplePath.v1, tuplePath.v2, argsBody);
            transactionService.commit(transactionStatus);
            return obj;
        } catch (Exception e) {
            transactionService.rollback(transactionStatus);
            throw e;
        }
    }

    /**
     * 解析路径
     *
     * @param path
     * @return 例如: path=a/b/c@xxx
     * 返回值:
     * v1:a/b/c
     * v2:xxx
     * @throws RuntimeException 如果路径不合法,则抛出异常
     */
    private Tuple<String, String> parsePath(String path) {
        // The last "@" splits, so "a/b@c@d" gives path "a/b@c" and method "d".
        int pos = path.lastIndexOf("@");
        if (pos < 0) {
            throw new RuntimeException("非法路径:" + path);
        }
        return new Tuple<>(path.substring(0, pos), path.substring(pos + 1));
    }

    /**
     * 将请求体解析为 JsonWapper, multipart 请求交给 GroovyUploadService 处理
     *
     * @return
     */
    @SneakyThrows
    JsonWapper parseToJsonWapper() {
        HttpServletRequest request = HttpUtils.currentRequest();
        // With no current request the arguments come from an empty wrapper.
        if (request == null) {
            return new JsonWapper();
        }
        JsonWapper jw;
        String contentType = request.getHeader("content-type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
            List files = new ArrayList<>();
            if (applicationContext != null) {
                // getBean throws when no GroovyUploadService is defined; with no web application
                // context the argument list stays empty.
                GroovyUploadService contextBean = applicationContext.getBean(GroovyUploadService.class);
                files = contextBean.multipartContentUpload(request);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("args", files);
            jw = new JsonWapper(map);
        } else {
            Object jwRaw = request.getAttribute(BODY_PARSED);
            if (jwRaw == null) {
                try (InputStream is = request.getInputStream()) {
                    try {
                        // A body that fails to parse yields an empty wrapper, and that empty
                        // wrapper is cached as well.
                        jw = new JsonWapper(is);
                    } catch (Exception e) {
                        jw = new JsonWapper();
                    }
                    request.setAttribute(BODY_PARSED, jw);
                }
            } else {
                jw = (JsonWapper) jwRaw;
            }
        }
        return jw;
    }

}
