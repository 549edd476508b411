/*
 * Contract the controller servlet uses to turn a multipart request into its script argument list.
 */
package com.torrorex.galaxis.groovy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface GroovyUploadService {
    List multipartContentUpload(HttpServletRequest request);
}
