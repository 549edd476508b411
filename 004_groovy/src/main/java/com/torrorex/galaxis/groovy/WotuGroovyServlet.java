/*
 * Runs server-side script methods over HTTP. A POST path of the form script@method, taken after
 * the configured context path, is checked and trimmed, then passed with the body's args to
 * WotuGroovyService.execute. A String result is written as plain text and anything else as JSON;
 * an exception becomes a failed ModelOps with status 500. GET answers "/~" by refreshing the
 * service and "/ok" as a liveness check, and writes fixed text for any other path. The body is
 * read once per request and cached in a request attribute, which also exposes its filterModel and
 * sortModel under Sql's keys.
 */
package com.torrorex.galaxis.groovy;

import com.torrorex.galaxis.FileUtilExt;
import com.torrorex.galaxis.JsonWapper;
import com.torrorex.galaxis.Tuple;
import com.torrorex.galaxis.YvanUtil;
import com.torrorex.galaxis.groovy.mybatis.Sql;
import com.torrorex.galaxis.mvc.HttpUtils;
import com.torrorex.galaxis.mvc.Model;
import com.torrorex.galaxis.mvc.ModelOps;

import groovy.lang.GroovyRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WotuGroovyServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(WotuGroovyServlet.class);

    /**
     * Request attribute key for the cached parsed body, so a later parse in the same request
     * reuses it instead of reading a consumed stream.
     */
    private static final String BODY_PARSED = "__BODY_PARSED__";
    @Autowired
    private WotuGroovyProperties properties;


    @Autowired
    private WotuGroovyService wotuGroovyService;


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {

        // Unlike doPost, the URI is not normalized before the context path is stripped; with
        // context path "/groovy", "/groovy/~" becomes "/~".
        String url = request.getRequestURI();
        if (url.startsWith(properties.getContextPath())) {
            url = url.substring(properties.getContextPath().length());
        }


        if (url.equalsIgnoreCase("/~")){

            try {
                // An IllegalStateException from the refresh is written back as a JSON failure with
                // its message; other exceptions propagate out of doGet.
                wotuGroovyService.refresh();
            } catch (IllegalStateException e) {

                try {
                    HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(ModelOps.newFail(e.getMessage())));
                } catch (Exception e1) {
                    log.error("error", e1);
                }
                return;
            }
            try {
                HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(ModelOps.newSuccess()));
            } catch (Exception e){
                log.error("error" + e);
            }
            return;
        }else if("/ok".equalsIgnoreCase(url)){
            HttpUtils.writeToResponse(resp, "text/plain", "OK");
            return;
        }

        String content = "还没有完成 api meta 内容";
        HttpUtils.writeToResponse(resp, "text/javascript;charset=utf-8", content);

    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {

        String url = request.getRequestURI();
        url = FileUtilExt.normalizePath(url);

        if (url.startsWith(properties.getContextPath())) {
            url = url.substring(properties.getContextPath().length());
        }
        Object result;

        try {
            // Any exception here, including the missing-@ error from parsePath, becomes a failure
            // model with status 500; paths that execute rejects return a failure model with the
            // default status.
            result = this.execute(url);
        } catch (Exception e) {
            result = ProcessException(e);
            resp.setStatus(500);
        }

        try {
            if (result instanceof String) {
                HttpUtils.writeToResponse(resp, "text/plain;charset=utf-8", (String) result);
            }else if(result!=null){
                HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
            }
        } catch (Exception e) {
            log.error("error at response", e);
        }

    }

    /**
     * Unwraps one level of InvocationTargetException so the script's own error is logged and
     * reported. An exception with no message, such as a bare NullPointerException, falls back to
     * toString, which gives its class name.
     */
    public static ModelOps ProcessException(Throwable e) {
        if (e instanceof InvocationTargetException) e = ((InvocationTargetException) e).getTargetException();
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

    public Object execute(String path) {
        Tuple<String, String> tuplePath = parsePath(path);
        // Quotes and ".." anywhere in the script path are rejected before the stripping loop runs.
        if(tuplePath.v1.contains("\"") ||  tuplePath.v1.contains("'")){
            return Model.newFail("非法请求路径");
        }
        if(tuplePath.v1.contains("..")){
            return Model.newFail("非法请求路径");
        }
        // Strips every leading slash or dot: "/biz/user.groovy@list" gives script
        // "biz/user.groovy" and method "list".
        while (tuplePath.v1.startsWith("/") || tuplePath.v1.startsWith(".")) {
            tuplePath.v1 = tuplePath.v1.substring(1);
        }

        JsonWapper jw = parseToJsonWapper();
        // The body's args array becomes the method's arguments; for a multipart request it is the
        // list returned by the upload service.
        Object[] argsBody = jw.asObject(Object[].class, "args");



        return wotuGroovyService.execute(tuplePath.v1, tuplePath.v2, argsBody);
    }

    /**
     * Splits "script@method" at the last @ into the script path and the method name.
     *
     * @param path
     * @return
     */
    private Tuple<String, String> parsePath(String path) {

        // Splitting at the last @ lets the script path contain @: "a@b@c" gives "a@b" and "c". A
        // path with no @ throws, which doPost reports as a 500 failure.
        int pos = path.lastIndexOf("@");

        if (pos < 0) {
            throw new RuntimeException("非法路径:" + path);
        }
        return new Tuple<>(path.substring(0, pos), path.substring(pos + 1));
    }


    @SneakyThrows
    JsonWapper parseToJsonWapper(){
        // The request comes from HttpUtils' current-request lookup, not from a parameter; when
        // none is found an empty wrapper is returned.
        HttpServletRequest request = HttpUtils.currentRequest();
        if (request == null)
            return new JsonWapper();


        String contentType = request.getHeader("content-type");
        boolean isMultipartContent = contentType != null && contentType.startsWith("multipart/form-data");

        // A multipart body goes to the GroovyUploadService bean and its string list becomes args;
        // with no web application context, args is an empty list. This result is not cached.
        if(isMultipartContent){
            ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
            List<String> list = new ArrayList<>();

            if(applicationContext !=null){

                GroovyUploadService contextBean = applicationContext.getBean(GroovyUploadService.class);
                list = contextBean.multipartContentUpload(request);
            }
            Map<String, Object> jsonMap = new LinkedHashMap<>();

            jsonMap.put("args", list);
            return new JsonWapper(jsonMap);
        }


        Object jwRaw = request.getAttribute(BODY_PARSED);
        if (jwRaw != null)
            return (JsonWapper) jwRaw;

        try (InputStream is = request.getInputStream()) {

            JsonWapper jw;
            try {
                // A body that fails to parse, such as an empty or malformed one, yields an empty
                // wrapper instead of an error.
                jw = new JsonWapper(is);
            } catch (Exception e) {
                jw = new JsonWapper();
            }
            request.setAttribute(BODY_PARSED, jw);  // 只读取 1 次 InputStream, 之后的总是读取 attribute
            // Filter and sort models are set only on the first parse; later calls return the
            // cached wrapper and rely on these attributes still being on the request.
            Map<String, Object> filter = jw.asMap("filterModel");
            Object sort = jw.get("sortModel");
            request.setAttribute(Sql.YVANUI_FILTER, filter);
            request.setAttribute(Sql.YVANUI_SORT, sort);
            return jw;
        }
    }

}
