/*
 * Runs a QR-code upload hand-off over one Redis list per code, keyed mobile_upload:<code>. A GET
 * with action=getCode stores the caller's token at index 0 and returns a new code. action=scan,
 * sent by the device reading the code, appends a used marker at index 1 and returns an HTML page
 * that posts files back here, and each successful POST appends its result data after that.
 * action=getFileList reads the marker and the results back. Each write resets a five-minute
 * expiry, so the steps must run in that order within the window.
 */
package com.torrorex.galaxis.groovy.mobileupload;

import com.torrorex.galaxis.Conv;
import com.torrorex.galaxis.YvanUtil;
import com.torrorex.galaxis.groovy.fileupload.FileUploadService;
import com.torrorex.galaxis.groovy.obsupload.ObsUploadService;
import com.torrorex.galaxis.groovy.utils.UploadUtils;
import com.torrorex.galaxis.mvc.HttpUtils;
import com.torrorex.galaxis.mvc.Model;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.http.HttpStatus;

/**
 * Created as a Spring bean by the auto-configuration, which is what fills the autowired fields
 * below; an instance created outside Spring would leave them null.
 */
public class MobileUploadServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(MobileUploadServlet.class);

    @Autowired
    private MobileUploadProperties properties;

    @Autowired
    private FileUploadService fileUploadService;

    @Autowired
    private ObsUploadService obsUploadService;

    /**
     * Key namespace for codes; code "ab12" is stored under "mobile_upload:ab12".
     */
    private static final String CACHE_PREFIX = "mobile_upload:";

    /**
     * Reapplied after every write to a code's list, so the window is measured from the latest step
     * rather than from code creation.
     */
    private static final int CACHE_TIMEOUT_MINUTES = 5;

    /**
     * Pushed at index 1 when a code is scanned; its presence is what marks the code as used.
     */
    private static final String CODE_USED = "code_used";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action = req.getParameter("action");
        // Stays empty for the other actions, because only getCode reads a token from UploadUtils.
        String token = "";
        if ("getCode".equals(action)) {
            token = UploadUtils.getToken();
            // A null token is answered with 401 and a JSON failure before Redis is even checked.
            if (token == null) {
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
                Model result = Model.newFail("未认证，请检查UploadLoginService是否正常，或登陆后重试");
                HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
                return;
            }
        }
        // Guards every action: without a Redis template none of the list operations below can run,
        // so the request ends with 500.
        if (UploadUtils.getRedisTemplate() == null) {
            resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            Model result = Model.newFail("Redis服务未启动,请检查");
            HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
            return;
        } else if ("getCode".equals(action)) {
            // A fresh UUID code per request; it is returned to the caller and becomes the key
            // suffix.
            String code = YvanUtil.createUUID();
            String cacheKey = CACHE_PREFIX + code;
            List<Object> txResults = null;
            try {
                // Effectively final copy so the anonymous callback can capture the token.
                String finalAuthToken = token;
                //把token保存到redis缓存时，开启事务使push和expire被当做一个原子操作执行
                txResults = (List<Object>) UploadUtils.getRedisTemplate().execute(new SessionCallback<List<Object>>() {
                    @Override
                    public List<Object> execute(RedisOperations operations) throws DataAccessException {
                        operations.multi();
                        UploadUtils.getRedisTemplate().opsForList().rightPush(cacheKey, finalAuthToken);
                        //设置redis缓存5分钟过期
                        UploadUtils.getRedisTemplate().expire(cacheKey, CACHE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
                        // EXEC yields one result per queued command, in order: the list length
                        // from the push, then the Boolean from expire. The check below relies on
                        // that order.
                        return operations.exec();
                    }
                });
            } catch (Exception e) {
                log.error("获取二维码时发生异常:", e);
                throw new RuntimeException("获取二维码时发生异常，请检查Redis服务是否正常！");
            } finally {
                // Success needs exactly two results with the second true; for example [1, true]
                // returns the code. Because this finally block returns, it also runs after the
                // catch and discards the RuntimeException thrown there. A Redis error therefore
                // reaches the client as the timeout failure JSON and is only logged.
                if (txResults != null && txResults.size() == 2 && Conv.asBoolean(txResults.get(1))) {
                    Model result = Model.newSuccess(code);
                    HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
                    return;
                } else {
                    //缓存操作失败，删除已经添加的内容!
                    UploadUtils.getRedisTemplate().delete(cacheKey);
                    Model result = Model.newFail("获取二维码超时，请稍后重试");
                    HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
                    return;
                }
            }
        } else if ("scan".equals(action)) {
            String code = req.getParameter("code");
            // Rejects a blank code or one whose key no longer exists, answering with a failure
            // JSON at HTTP 200.
            Model error = validateCode(code);
            if (error != null) {
                HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(error));
                return;
            }
            String cacheKey = CACHE_PREFIX + code;
            //判断二维码是否已扫描，如果队列中除token外还有值，那么说明已经扫描过
            List<Object> list = UploadUtils.getRedisTemplate().opsForList().range(cacheKey, 1, 2);
            // Range 1..2 on a fresh list [token] is empty. After one scan it is [code_used], so a
            // second scan of the same code is refused.
            if (list.size() > 0) {
                Model result = Model.newFail("二维码已失效");
                HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
                return;
            }
            //标记二维码已扫描
            UploadUtils.getRedisTemplate().opsForList().rightPush(cacheKey, CODE_USED);
            //设置redis缓存5分钟过期
            UploadUtils.getRedisTemplate().expire(cacheKey, CACHE_TIMEOUT_MINUTES, TimeUnit.MINUTES);

            // The upload link is this servlet's own mapping plus the URL-encoded code; url
            // "/mobileUpload" and code "ab12" give "/mobileUpload?code=ab12", which the page's
            // scripts POST to.
            String uploadUrl = properties.getUrl() + "?code=" + URLEncoder.encode(code, "UTF-8");
            //以下是扫码后返回的上传页面
            HttpUtils.writeToResponse(resp, "text/html;charset=utf-8", getHtml(uploadUrl));
        } else if ("getFileList".equals(action)) {
            // No validateCode here, so a missing or expired key just yields two empty lists.
            String code = req.getParameter("code");
            String cacheKey = CACHE_PREFIX + code;
            // Index 0, the token, is never returned. For [token, code_used, r1, r2], scanList is
            // [code_used, r1] and fileList is [r1, r2], so a non-empty scanList shows the code was
            // scanned.
            List<Object> scanList = UploadUtils.getRedisTemplate().opsForList().range(cacheKey, 1, 2);
            List<Object> fileList = UploadUtils.getRedisTemplate().opsForList().range(cacheKey, 2, -1);
            Map m = new HashMap<>();
            m.put("scanList", scanList);
            m.put("fileList", fileList);
            Model result = Model.newSuccess(m);
            HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
        } else {
            // Unrecognised actions get a failure body with the default 200 status.
            Model result = Model.newFail("未知的action");
            HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Same Redis guard as GET, since validateCode and the result push both need the template.
        if (UploadUtils.getRedisTemplate() == null) {
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            HttpUtils.writeToResponse(response, "application/json;charset=utf-8", YvanUtil.toJson(Model.newFail("Redis服务未启动,请检查")));
            return;
        }
        String code = request.getParameter("code");
        // A POST is accepted for any code whose key still exists; an expiry-less key gets its five
        // minutes restored by validateCode.
        Model error = validateCode(code);
        if (error != null) {
            HttpUtils.writeToResponse(response, "application/json;charset=utf-8", YvanUtil.toJson(error));
            return;
        }
        String cacheKey = CACHE_PREFIX + code;
        Model result = null;
        // uploadType chooses the backend. Each service reads the request itself and returns a
        // Model, and an unknown type throws instead of writing JSON.
        if ("file".equals(this.properties.getUploadType())) {
            result = this.fileUploadService.upload(request, response);
        } else if ("obs".equals(this.properties.getUploadType())) {
            result = this.obsUploadService.upload(request, response);
        } else {
            throw new RuntimeException("未定义上传服务");
        }
        //上传成功则把上传结果保存到二维码的缓存中
        if (result != null && result.isSuccess()) {
            // Appended after the token and the scan marker, so results sit at index 2 onward,
            // where getFileList's fileList reads them. This holds only when scan has already
            // pushed its marker.
            UploadUtils.getRedisTemplate().opsForList().rightPush(cacheKey, result.getData());
            //设置redis缓存5分钟过期
            UploadUtils.getRedisTemplate().expire(cacheKey, CACHE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        }
        // Failed uploads are written back as returned, without touching Redis.
        HttpUtils.writeToResponse(response, "application/json;charset=utf-8", YvanUtil.toJson(result));
    }

    /**
     * Returns null when the code is usable and a failure Model otherwise. getExpire follows Redis
     * TTL: -2 means the key is gone (expired, never issued, or deleted after a failed getCode),
     * and -1 means it exists without expiry. Any other value is the remaining seconds and passes
     * unchanged.
     */
    private Model validateCode(String code) {
        if (code == null || "".equals(code.trim())) {
            return Model.newFail("二维码错误");
        }
        String cacheKey = CACHE_PREFIX + code;
        Long seconds = UploadUtils.getRedisTemplate().opsForValue().getOperations().getExpire(cacheKey);
        if (seconds == -1) {
            // A key with no expiry gets the five-minute lifetime back rather than being rejected.
            UploadUtils.getRedisTemplate().expire(cacheKey, CACHE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } else if (seconds == -2) {
            return Model.newFail("二维码已过期");
        }
        return null;
    }

    /**
     * Builds the page sent after a scan: two full-size invisible file inputs, one marked for
     * camera capture and one limited to images. Each POSTs its first chosen file as multipart
     * field "file" to uploadUrl and alerts either a success text or the returned msg.
     */
    private String getHtml(String uploadUrl) {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"utf-8\">\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "    <meta name=\"viewport\"\n" +
                "          content=\"maximum-scale=1.0,minimum-scale=1.0,user-scalable=no,width=device-width,initial-scale=1.0\"/>\n" +
                "    <title>扫码上传图片</title>\n" +
                "    <style>\n" +
                "        * {\n" +
                "            padding: 0;\n" +
                "            margin: 0;\n" +
                "        }\n" +
                "        .upload .title {\n" +
                "            height: 50px;\n" +
                "            padding-left: 30px;\n" +
                "            background: #e8e8e8;\n" +
                "            line-height: 50px;\n" +
                "            font-size: 16px;\n" +
                "            color: #545454;\n" +
                "        }\n" +
                "        .upload-btn {\n" +
                "            height: 130px;\n" +
                "            margin: 0 15px;\n" +
                "            border-radius: 5px;\n" +
                "            margin-top: 15px;\n" +
                "            color: #fff;\n" +
                "            position: relative;\n" +
                "        }\n" +
                "        .upload-photograph {\n" +
                "            background: #f3c47b;\n" +
                "        }\n" +
                "        .upload-album {\n" +
                "            background: #9db1ec;\n" +
                "        }\n" +
                "        .upload-btn-title {\n" +
                "            text-align: center;\n" +
                "            font-size: 20px;\n" +
                "            padding-top: 38px;\n" +
                "        }\n" +
                "        .upload-btn-subtitle {\n" +
                "            text-align: center;\n" +
                "            font-size: 14px;\n" +
                "            padding-top: 5px;\n" +
                "        }\n" +
                "        .upload-btn input {\n" +
                "            width: 100%;\n" +
                "            height: 100%;\n" +
                "            position: absolute;\n" +
                "            top: 0;\n" +
                "            left: 0;\n" +
                "            opacity: 0;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div class=\"upload\">\n" +
                "    <div class=\"title\">请上传资料图片</div>\n" +
                "    <div class=\"upload-btn upload-photograph\">\n" +
                "        <div class=\"upload-btn-title\">拍照上传</div>\n" +
                "        <div class=\"upload-btn-subtitle\">调用本机摄像头进行图片拍照上传</div>\n" +
                "        <input id=\"file1\" type=\"file\" name=\"file\" capture=”camera”>\n" +
                "    </div>\n" +
                "    <div class=\"upload-btn upload-album\">\n" +
                "        <div class=\"upload-btn-title\">从相册上传</div>\n" +
                "        <div class=\"upload-btn-subtitle\">打开手机的相册进行图片选择上传</div>\n" +
                "        <input id=\"file2\" type=\"file\" accept=\"image/*\">\n" +
                "    </div>\n" +
                "</div>\n" +
                "\n" +
                "<script type=\"text/javascript\">\n" +
                "    document.getElementById('file1').addEventListener('change', function () {\n" +
                "        var formData = new FormData();\n" +
                "        formData.append(\"file\", this.files[0])\n" +
                "        var xhr = new XMLHttpRequest();\n" +
                "        xhr.open('post', '" + uploadUrl + "');\n" +
                "        xhr.send(formData);\n" +
                "        xhr.onload = function (formData) {\n" +
                "            const res= JSON.parse(xhr.responseText)\n" +
                "            if(res.success){\n" +
                "                alert(\"上传成功\")\n" +
                "            }else{\n" +
                "                alert(res.msg)\n" +
                "            }        }\n" +
                "    }, false);\n" +
                "\n" +
                "    document.getElementById('file2').addEventListener('change', function () {\n" +
                "        var formData = new FormData();\n" +
                "        formData.append(\"file\", this.files[0])\n" +
                "        var xhr = new XMLHttpRequest();\n" +
                "        xhr.open('post', '" + uploadUrl + "');\n" +
                "        xhr.send(formData);\n" +
                "        xhr.onload = function (formData) {\n" +
                "            const res= JSON.parse(xhr.responseText)\n" +
                "            if(res.success){\n" +
                "                alert(\"上传成功\")\n" +
                "            }else{\n" +
                "                alert(res.msg)\n" +
                "            }        }\n" +
                "    }, false);\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>";
    }
}
