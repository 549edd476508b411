/*
 * Gives static access to the servlet request and response that Spring binds to the current thread,
 * and writes a string body with a given content type in UTF-8.
 */
package com.torrorex.galaxis.mvc;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HttpUtils {

    /**
     * The request bound to this thread, null when there is none.
     */
    public static HttpServletRequest currentRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Yields null when no attributes are bound, such as on a thread outside a request, and
        // also when they are not servlet attributes, so callers must check.
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }

    /**
     * The response bound to this thread, null when there is none.
     */
    public static HttpServletResponse currentResponse() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getResponse() : null;
    }

    /**
     * Lets the writer's IOException pass through unchecked.
     */
    @SneakyThrows
    public static void writeToResponse(HttpServletResponse response, String contentType, String content) {
        response.setContentType(contentType);
        // Set after the content type so UTF-8 replaces any charset named there, and before
        // getWriter, which fixes the writer's encoding on its first call.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(content);
        response.getWriter().flush();
    }
}
