/*
 * Parses a multipart request, uploads each non-empty file part through GroovyUploadUtils and
 * returns one map describing the form. Form fields map to their text, empty file parts to an empty
 * string, and uploaded files to a map holding fileMd5 and fileUrl. A progress listener reports
 * progress while the request body is read, and once parsing succeeds every part's temporary
 * storage is released in a finally block. The result is a one-element list holding that map; a
 * non-multipart request gets a list with an empty map.
 */
package com.torrorex.galaxis.groovy.upload;

import com.torrorex.galaxis.groovy.GroovyUploadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.beans.factory.annotation.Autowired;

public class GroovyUploadServiceImp implements GroovyUploadService {

    @Autowired
    GroovyUploadUtils groovyUploadUtils;

    /*
     * 上传MultipartContent文件
     * @param request
     * @return
     */
    @Override
    @SneakyThrows
    public List multipartContentUpload(HttpServletRequest request) {

        Map<String, Object> map = new HashMap<String, Object>();

        if (ServletFileUpload.isMultipartContent(request)) {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload servletFileUpload = new ServletFileUpload(factory);
            servletFileUpload.setHeaderEncoding("utf-8");

            // 设置上传进度监听
            GroovyUploadProgressListener groovyUploadProgressListener = new GroovyUploadProgressListener(request);
            servletFileUpload.setProgressListener(groovyUploadProgressListener);

            List<FileItem> fileItemList = servletFileUpload.parseRequest(request);

            try {
                // 定义文件上传列表
                List<FileItem> fileUploadList = new ArrayList<FileItem>();

                for (FileItem fileItem : fileItemList) {
                    if (fileItem.isFormField()) {
                        String name = fileItem.getFieldName();
                        String value = fileItem.getString("utf-8");
                        // Entries are keyed by field name, so a later part with the same field
                        // name replaces an earlier one.
                        map.put(name, value);
                    } else {
                        if (fileItem.getSize() > 0) {
                            fileUploadList.add(fileItem);
                        } else {
                            map.put(fileItem.getFieldName(), "");
                        }
                    }
                }

                // 调用远程上传接口
                int uploadSize = fileUploadList.size();
                for (int i = 0; i < uploadSize; i++) {
                    FileItem fileItem = fileUploadList.get(i);
                    String[] strings = fileItem.getName().split("\\.");

                    // The suffix is the text after the last dot: "a.tar.gz" gives "gz", and a name
                    // with no dot yields the whole name.
                    String suffix = strings[strings.length - 1];

                    // The stored name joins the current milliseconds, the hex text MD5Util builds
                    // from the original name's bytes, and the suffix.
                    String fileName = System.currentTimeMillis() + MD5Util.byteArrayToHexString(fileItem.getName().getBytes()) + "." + suffix;

                    byte[] fileData = fileItem.get();

                    // Passes the total file count and a 1-based position, such as 2 of 3, on to
                    // the remote service.
                    String url = groovyUploadUtils.uploadFile(fileData, fileName, fileItem.getSize(), uploadSize, i + 1);

                    // The hex text built from the file bytes is what the result reports as
                    // fileMd5.
                    String hex = MD5Util.byteArrayToHexString(fileData);

                    Map<String, Object> itemMap = new HashMap<String, Object>();
                    itemMap.put("fileMd5", hex);
                    itemMap.put("fileUrl", url);

                    map.put(fileItem.getFieldName(), itemMap);
                }
            } finally {
                // the parts' temporary files go when the upload ends
                for (FileItem fileItem : fileItemList) {
                    fileItem.delete();
                }
            }
        }

        ArrayList<Object> list = new ArrayList<Object>();
        list.add(map);

        return list;
    }
}
