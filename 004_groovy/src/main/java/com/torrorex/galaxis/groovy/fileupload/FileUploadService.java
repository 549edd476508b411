/*
 * Saves one multipart file to the configured directory under a generated name and returns a
 * success Model carrying its download URL. It parses the raw request itself, writes the part named
 * file, and cleans up the temporary parts whether or not the write succeeds.
 */
package com.torrorex.galaxis.groovy.fileupload;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.torrorex.galaxis.mvc.Model;

import java.io.File;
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

public class FileUploadService {
    private static final Logger log = LoggerFactory.getLogger(FileUploadService.class);

    @Autowired
    private FileUploadProperties properties;

    public Model upload(HttpServletRequest request, HttpServletResponse response) {
        MultipartResolver resolver = new CommonsMultipartResolver(request.getSession().getServletContext());
        MultipartHttpServletRequest multipartRequest = resolver.resolveMultipart(request);
        MultipartHttpServletRequest nativeRequest = WebUtils.getNativeRequest(multipartRequest, MultipartHttpServletRequest.class);
        // Only the part named file is read; any other parts are ignored.
        MultipartFile file = nativeRequest.getFile("file");
        String oldName = file.getOriginalFilename();
        // keep the original extension, if any
        int dotIndex = oldName.lastIndexOf(".");
        // Example: report.v2.pdf keeps .pdf from the last dot after a 32-character id, while
        // README gets no extension at all.
        String newName = IdWorker.get32UUID() + (dotIndex >= 0 ? oldName.substring(dotIndex) : "");
        File filePath = new File(properties.getFilePath());
        if (!filePath.exists()){
            filePath.mkdirs();
        }
        try {
            file.transferTo(new File(filePath, newName));
            // With downloadUrl /files/ and the name abc.pdf, the link is /files/abc.pdf.
            String downloadUrl = properties.getDownloadUrl() + newName;
            log.info("Upload success : {}", downloadUrl);
            return Model.newSuccess(downloadUrl);
        } catch (IOException e) {
            // Write failures become unchecked exceptions that carry only the message text.
            throw new RuntimeException("FileUploadService error : " + e.toString());
        } finally {
            // the parts' temporary files go when the upload ends
            resolver.cleanupMultipart(multipartRequest);
        }

    }
}
