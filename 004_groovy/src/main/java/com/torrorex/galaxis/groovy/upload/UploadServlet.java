/*
 * Servlet that accepts a multipart form, sends each file part to HuaweicloudService under a
 * generated name and answers with JSON built from a ModelOps. Form fields are echoed by name, and
 * each file field maps to its original and generated server names. A parse or upload exception
 * gives status 500 and a non-multipart request status 400, both with a failure message, and the
 * JSON body is written in every case. The HuaweicloudService bean is looked up from the web
 * application context for each file.
 */
package com.torrorex.galaxis.groovy.upload;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.torrorex.galaxis.YvanUtil;
import com.torrorex.galaxis.groovy.upload.Huawei.HuaweicloudService;
import com.torrorex.galaxis.mvc.ModelOps;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * @description:上传servlet
 */
public class UploadServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(UploadServlet.class);

    @Value("${upload-file-path}")
    private String uploadFilePath;

    @Override
    @SneakyThrows
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        ModelOps modelOps = new ModelOps();
        //首先明确一点上传的表单类型，enctype=multipart/form-data 来区分并处理的
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                //创建处理FileItem的工厂类
                DiskFileItemFactory factory = new DiskFileItemFactory();
                //创建ServletFileUpload对象
                ServletFileUpload servletFileUpload = new ServletFileUpload(factory);
                servletFileUpload.setHeaderEncoding("utf-8");
                //使用ServletUpload对象解析上传的表单数据，将multipart/form-data中的各个数据转换为各个FileItem
                List<FileItem> fileItemList = servletFileUpload.parseRequest(request);

                Iterator<FileItem> fileItems = fileItemList.iterator();

                // LinkedHashMap keeps response fields in the order the parts arrived; a repeated
                // field name overwrites the earlier value.
                Map<String, Object> map=new LinkedHashMap();

                while (fileItems.hasNext()) {
                    FileItem fileItem = fileItems.next();

                    //判断fileItem是一个文件还是普通的表单数据，是表单数据时返回true，否则是文件返回false
                    if (fileItem.isFormField()) {
                        String name = fileItem.getFieldName();
                        String value = fileItem.getString("utf-8");
                        map.put(name,value);
                    } else {

                        //处理文件上传
                        String fileName = fileItem.getName();
                        log.info("原文件名：" + fileName);
                        int dotIndex = fileName.lastIndexOf('.');
                        // The suffix keeps its dot: "photo.v2.png" gives ".png", and a name with
                        // no dot gives an empty suffix.
                        String suffix = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
                        log.info("扩展名：" + suffix);
                        // the id keeps the names of files stored in the same millisecond apart
                        String newFileName = System.currentTimeMillis() + IdWorker.get32UUID() + suffix;
                        log.info("新文件名：" + newFileName);

                        File file = new File(uploadFilePath);
                        // Creates the configured directory and any missing parents when it does
                        // not exist yet.
                        if (!file.exists() && !file.isDirectory()) {
                            file.mkdirs();
                        }

                        File targetFile = new File(file, newFileName);
                        log.info("文件存储路径：" + targetFile.getAbsolutePath());

                        ApplicationContext applicationContext= WebApplicationContextUtils.getWebApplicationContext(getServletContext());
                        // Without a web application context the bytes are not sent anywhere, yet
                        // the response entry below is still added.
                        if (applicationContext!=null) {
                            HuaweicloudService contextBean = applicationContext.getBean(HuaweicloudService.class);
                            contextBean.uploadFile(fileItem.get(), newFileName);
                            fileItem.getInputStream().close();
                        }
                        // Releases the part's temporary storage once its bytes have been handed to
                        // the upload service.
                        fileItem.delete();
                        Map<String,Object> fileAddr=new LinkedHashMap();
                        fileAddr.put("origin_name",fileName);
                        fileAddr.put("server_name",newFileName);
                        map.put(fileItem.getFieldName(),fileAddr);
                    }
                }
                modelOps.setSuccess(true);
                modelOps.setMsg("上传成功");
                modelOps.setData(map);
            } catch (Exception e) {
                e.printStackTrace();
                modelOps.setSuccess(false);
                modelOps.setMsg("上传失败");
                // Any exception from parsing or uploading ends up here, so fields gathered before
                // it are not returned.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            modelOps.setSuccess(false);
            modelOps.setMsg("上传失败");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        // Runs after success and after both failure paths, writing the ModelOps as UTF-8 JSON.
        HttpUtilExt.writeToResponse(response, "application/json;charset=utf-8", YvanUtil.toJson(modelOps));
    }
}
