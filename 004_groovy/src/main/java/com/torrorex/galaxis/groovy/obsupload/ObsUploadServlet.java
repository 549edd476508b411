/*
 * Serves POST uploads at the configured URL. A request without a token gets 401 and a failure
 * Model. Otherwise the work goes to ObsUploadService and its Model is written back. Both replies
 * are UTF-8 JSON.
 */
package com.torrorex.galaxis.groovy.obsupload;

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

public class ObsUploadServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ObsUploadServlet.class);

    @Autowired
    private ObsUploadService obsUploadService;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String token = UploadUtils.getToken();
        // The check runs before the body is parsed, so unauthenticated uploads never reach
        // storage.
        if (token == null) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            Model result = Model.newFail("未认证，请检查UploadLoginService是否正常，或登陆后重试");
            HttpUtils.writeToResponse(response, "application/json;charset=utf-8", YvanUtil.toJson(result));
            return;
        }
        // Exceptions from the upload are not caught here, so they leave doPost and no JSON body is
        // written.
        Model result = obsUploadService.upload(request, response);
        HttpUtils.writeToResponse(response, "application/json;charset=utf-8", YvanUtil.toJson(result));
    }
}
