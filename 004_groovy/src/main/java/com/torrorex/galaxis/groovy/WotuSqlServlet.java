/*
 * Runs a named SQL statement for each POST whose URI lies under the configured context path. The
 * part after the context path and its slash is the statement id, and the body's first args entry
 * is the statement's parameter map. An optional db field selects a data source for this call only.
 * The result is written as a JSON success model, and the body is parsed once per request and
 * cached in a request attribute.
 */
package com.torrorex.galaxis.groovy;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.google.common.base.Strings;
import com.torrorex.galaxis.FileUtilExt;
import com.torrorex.galaxis.JsonWapper;
import com.torrorex.galaxis.YvanUtil;
import com.torrorex.galaxis.groovy.jdbc.Dao;
import com.torrorex.galaxis.groovy.jdbc.TransactionService;
import com.torrorex.galaxis.mvc.HttpUtils;
import com.torrorex.galaxis.mvc.Model;

import java.io.IOException;
import java.io.InputStream;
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

public class WotuSqlServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(WotuSqlServlet.class);

    private static final String BODY_PARSED = "__BODY_PARSED__";

    @Autowired
    private WotuSqlProperties properties;
    @Autowired
    private TransactionService transactionService;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {

        String url = request.getRequestURI();
        url = FileUtilExt.normalizePath(url);

        if (url.startsWith(properties.getContextPath())) {
            // With context path "/sql", "/sql/user.list" gives sqlId "user.list"; a URI outside
            // the context path gets no response body.
            String sqlId = url.substring(properties.getContextPath().length() + 1);
            JsonWapper jw = parseToJsonWapper();
            Object[] argsBody = jw.asObject(Object[].class, "args");
            String db = jw.asStr("db");

            boolean pushed = false;
            // A data source is pushed only for a non-empty db, and pushed tells the finally block
            // whether to pop it, so a call without db leaves the holder untouched.
            if(!Strings.isNullOrEmpty(db)){
                DynamicDataSourceContextHolder.push(db);
                pushed = true;
            }
            try {
                // the first of the args is the statement's parameter map
                Object result = Dao.selectListAny(sqlId, argsBody == null || argsBody.length == 0 ? null : (Map<String, Object>) argsBody[0]);
                // Exceptions from the query are not caught here; they leave doPost after the data
                // source has been restored.
                HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(Model.newSuccess(result)));
            } finally {
                // restore the data source of the pooled thread
                if (pushed) {
                    DynamicDataSourceContextHolder.poll();
                }
            }
        }
    }

    @SneakyThrows
    JsonWapper parseToJsonWapper() {
        // Handles the body as WotuGroovyServlet does but sets no filter or sort attributes:
        // multipart uploads become args, and a missing request or an unparseable body gives an
        // empty wrapper.
        HttpServletRequest request = HttpUtils.currentRequest();
        if (request == null)
            return new JsonWapper();

        String contentType = request.getHeader("content-type");
        boolean isMultipartContent = contentType != null && contentType.startsWith("multipart/form-data");

        if (isMultipartContent) {
            ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
            List<String> list = new ArrayList<>();

            if (applicationContext != null) {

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
                jw = new JsonWapper(is);
            } catch (Exception e) {
                jw = new JsonWapper();
            }
            request.setAttribute(BODY_PARSED, jw);  // 只读取 1 次 InputStream, 之后的总是读取 attribute
            return jw;
        }
    }
}
