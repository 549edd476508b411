/*
 * Exposes HTTP endpoints that store an uploaded file in the OBS bucket and stream it back, either
 * for inline viewing or as an attachment. The service is optional. When the OBS configuration is
 * inactive, the upload returns an empty ModelOps and the other two handlers write nothing. An
 * upload is stored under a key made of the current millisecond time joined to the original name,
 * and preview and download take that key in the path.
 */
package com.torrorex.galaxis.groovy.upload.Huawei;

import com.torrorex.galaxis.mvc.ModelOps;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class HuaweicloudController {
    private static final Logger log = LoggerFactory.getLogger(HuaweicloudController.class);
    /**
     * This is null whenever the auto-configuration is off, which is why each handler checks it.
     */
    @Autowired(required = false)
    private HuaweicloudService huaweicloudService;

    @PostMapping("/huawei/file/upload")
    public ModelOps uploadFile(@RequestParam("photo") MultipartFile uploadFile) throws IOException {
        if (huaweicloudService != null) {
            ModelOps modelOps = new ModelOps();
            // For an original name a.png, the key becomes the 13-digit millisecond count followed
            // directly by a.png; downloadFile later strips that prefix by length.
            String fileName = System.currentTimeMillis() + uploadFile.getOriginalFilename();
            huaweicloudService.uploadFile(uploadFile.getBytes(), fileName);
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("origin_name", uploadFile.getOriginalFilename());
            map.put("mdm_server_name", fileName);
            modelOps.setSuccess(true);
            modelOps.setMsg("上传成功");
            modelOps.setData(map);
            return modelOps;
        }
        return new ModelOps();
    }

    /**
     * No HTTP method is given, so any method reaches preview and download.
     */
    @RequestMapping("/huawei/file/preview/{fileName}")
    public void previewFile(@PathVariable("fileName") String fileName,
                            HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (huaweicloudService != null) {
            huaweicloudService.downloadFile("preview", fileName, response);
        }
    }

    @RequestMapping("/huawei/file/download/{fileName}")
    public void downloadFile(@PathVariable("fileName") String fileName,
                             HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (huaweicloudService != null) {
            huaweicloudService.downloadFile("download", fileName, response);
        }
    }


}
