/*
 * Takes the multipart request from the servlet and stores the part named file in OBS under a
 * freshly generated name. It returns a success Model holding the download address built from that
 * name. Parsing, upload and URL building run in order inside one try, and the finally block
 * releases the parsed parts even when the upload throws.
 */
package com.torrorex.galaxis.groovy.obsupload;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.torrorex.galaxis.mvc.Model;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.util.WebUtils;

public class ObsUploadService {

    private static final Logger log = LoggerFactory.getLogger(ObsUploadService.class);

    @Autowired
    private ObsUploadProperties uploadProperties;

    @Autowired
    private ObsService obsService;

    /**
     * 接收客户端发来的文件，并将其上传至obs，返回文件下载地址
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public Model upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // 从request中获取文件
        MultipartResolver resolver = new CommonsMultipartResolver(request.getSession().getServletContext());
        // The resolver was built from the servlet context reached through getSession(), which
        // creates a session if the request has none.
        MultipartHttpServletRequest multipartRequest = resolver.resolveMultipart(request);
        try {
            MultipartHttpServletRequest nativeRequest = WebUtils.getNativeRequest(multipartRequest, MultipartHttpServletRequest.class);
            MultipartFile file = nativeRequest.getFile("file");

            String oldName = file.getOriginalFilename();
            int dot = oldName.lastIndexOf(".");
            // Keeps the original extension from the last dot: report.v2.pdf gives the id plus
            // .pdf, and a name with no dot gets no extension. Client file names never become
            // object names.
            String newName = IdWorker.get32UUID() + (dot >= 0 ? oldName.substring(dot) : "");
            obsService.uploadFile(file.getBytes(), newName);

            String downloadUrl = uploadProperties.getDownloadUrl() + newName;
            log.info("Upload success : {}", downloadUrl);
            return Model.newSuccess(downloadUrl);
        } finally {
            // the parts' temporary files go when the upload ends
            resolver.cleanupMultipart(multipartRequest);
        }
    }
}
