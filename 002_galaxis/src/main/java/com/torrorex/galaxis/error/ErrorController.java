/*
 * Turns failures into failure ModelOps payloads: two endpoints answer the 401 and 404 error paths
 * with that status, and as controller advice it catches any exception a handler throws and renders
 * PROCESS_ERROR's result as JSON through JsonView. Validation exceptions give "validate error"
 * with a field-to-message map and leave the status unchanged. Unreadable request bodies and every
 * other exception set status 500; the others also log their stack trace with the request headers
 * and return the message, server name, Host header and rebuilt URL.
 */
package com.torrorex.galaxis.error;

import com.torrorex.galaxis.YvanUtil;
import com.torrorex.galaxis.mvc.HttpUtils;
import com.torrorex.galaxis.mvc.JsonView;
import com.torrorex.galaxis.mvc.ModelOps;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@ControllerAdvice
@RestController
public class ErrorController {
    private static final Logger log = LoggerFactory.getLogger(ErrorController.class);

    @RequestMapping("/error/401")
    public ModelOps error401() {
        HttpUtils.currentResponse().setStatus(401);
        return ModelOps.newFail("401 无权访问");
    }

    @RequestMapping("/error/404")
    public ModelOps error404() {
        HttpUtils.currentResponse().setStatus(404);
        return ModelOps.newFail("404 资源不存在");
    }

    @ExceptionHandler(Exception.class)
    public ModelAndView handleError(HttpServletRequest request, Exception ex) {
        // The payload is built before the view, so the status set inside PROCESS_ERROR is on the
        // response before the JSON is written.
        final ModelOps r = PROCESS_ERROR(request, ex);
        return new ModelAndView(new JsonView(r));
    }

    public static ModelOps PROCESS_ERROR(HttpServletRequest request, Exception ex) {
        // Insertion-ordered, so the payload lists fields or diagnostic keys in the order they are
        // added.
        Map<String, Object> r = new LinkedHashMap<>();
        String msg;
        if (ex instanceof MethodArgumentNotValidException) {
            msg = "validate error";
            BindingResult bindingResult = ((MethodArgumentNotValidException) ex).getBindingResult();
            for (FieldError fieldError : bindingResult.getFieldErrors()) {
                // Two errors on the same field keep only the last message, since each put replaces
                // the earlier value.
                r.put(fieldError.getField(), fieldError.getDefaultMessage());
            }
        } else if (ex instanceof BindException) {
            msg = "validate error";

            BindingResult bindingResult = ((BindException) ex).getBindingResult();
            for (FieldError fieldError : bindingResult.getFieldErrors()) {
                r.put(fieldError.getField(), fieldError.getDefaultMessage());
            }
        } else if (ex instanceof HttpMessageNotReadableException) {
            // The body was never parsed, so no details are added and the payload carries only this
            // message.
            msg = "json convert failure!";
            log.error(request.getRequestURI(), ex);
            HttpUtils.currentResponse().setStatus(500);
        } else {
            log.error(ex.toString(), ex);
            HttpUtils.currentResponse().setStatus(500);
            final Enumeration<String> headerNames = request.getHeaderNames();
            final Map<String, Object> headers = new LinkedHashMap<>();
            while (headerNames.hasMoreElements()) {
                String key = headerNames.nextElement();
                headers.put(key, request.getHeader(key));
            }
            // May be null, and errorMsg is then null in the payload too.
            msg = ex.getMessage();
            // Strips the Excel library's exception prefix, e.g.
            // "com.alibaba.excel.exception.ExcelAnalysisException: bad row" becomes "bad row".
            if (msg != null && msg.startsWith("com.alibaba.excel.exception.ExcelAnalysisException: ")) {
                msg = msg.replace("com.alibaba.excel.exception.ExcelAnalysisException: ", "");
            }
            StringWriter sw = new StringWriter();
            // Try-with-resources closes the writer after the debug line has read the captured
            // trace.
            try (final PrintWriter pw = new PrintWriter(sw)) {
                ex.printStackTrace(pw);
                // the trace and the request's headers (cookies, tokens) stay in the server's log
                log.debug("errorTrace: {}\nHeaders: {}", sw, YvanUtil.toJsonPretty(headers));
            }
            r.put("errorMsg", msg);
            r.put("ServerName", request.getServerName());
            r.put("Host", request.getHeader("Host"));
            final StringBuilder sb = new StringBuilder();
            sb.append(request.getScheme()).append("://").append(request.getHeader("Host")).append(request.getRequestURI());
            if (request.getQueryString() != null) {
                sb.append("?").append(request.getQueryString());
            }
            r.put("url", sb.toString());
        }
        return ModelOps.newFail(msg, r);
    }
}
