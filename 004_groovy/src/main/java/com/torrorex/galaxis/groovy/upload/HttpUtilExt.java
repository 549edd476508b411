/*
 * Adds a cookie lookup to HttpUtils that reads the request bound to the current thread.
 */
package com.torrorex.galaxis.groovy.upload;

import com.torrorex.galaxis.mvc.HttpUtils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class HttpUtilExt extends HttpUtils {

    /**
     * The value of the current request's cookie of that name, or null.
     */
    public static String getCookieValue(String name) {
        HttpServletRequest request = currentRequest();
        // Outside a request, or when no cookies were sent, the lookup gives null rather than
        // failing.
        if (request == null || request.getCookies() == null) {
            return null;
        }
        // The first cookie whose name matches exactly, with case counted, wins.
        for (Cookie cookie : request.getCookies()) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
