/*
 * Handles POST uploads: when UploadUtils yields no token it answers 401 with a fail Model;
 * otherwise it delegates to FileUploadService and writes the resulting Model as JSON.
 */
package com.torrorex.galaxis.groovy.fileupload;

import com.torrorex.galaxis.YvanUtil;
import com.torrorex.galaxis.groovy.utils.UploadUtils;
import com.torrorex.galaxis.mvc.HttpUtils;
import com.torrorex.galaxis.mvc.Model;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class FileUploadServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(FileUploadServlet.class);
    /**
     * Injection works because the servlet instance is created as a Spring bean before it is
     * registered.
     */
    @Autowired
    private FileUploadProperties properties;

    @Autowired
    private FileUploadService fileUploadService;

    /**
     * Only doPost is overridden, so other HTTP methods get HttpServlet's default handling.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String token = UploadUtils.getToken();
        if (token == null) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            Model result = Model.newFail("未认证，请检查UploadLoginService是否正常，或登陆后重试");
            // The rejection body is JSON text but is sent with a text/html content type.
            HttpUtils.writeToResponse(response, "text/html", YvanUtil.toJson(result));
            return;
        }
        response.setStatus(HttpStatus.OK.value());
        //上传文件
        Model result = fileUploadService.upload(request, response);
        HttpUtils.writeToResponse(response, "application/json;charset=utf-8", YvanUtil.toJson(result));
    }
}
