/*
 * Holds one OBS client bound to one bucket and moves file content between callers and that bucket.
 * The container calls afterPropertiesSet to build the client from HuaweicloudProperties and
 * destroy to close it, so every transfer method depends on running between those two calls.
 * Uploads come from a local file, from a byte array, from a byte array with progress pushed into
 * GroovyUploadUtils, or from a stream sent as a multipart upload in 5 MiB parts. The last two
 * return a path on the preview endpoint, and downloads copy an object into the servlet response.
 */
package com.torrorex.galaxis.groovy.upload.Huawei;

import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.AbortMultipartUploadRequest;
import com.obs.services.model.CompleteMultipartUploadRequest;
import com.obs.services.model.InitiateMultipartUploadRequest;
import com.obs.services.model.InitiateMultipartUploadResult;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;
import com.obs.services.model.PartEtag;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.UploadPartRequest;
import com.obs.services.model.UploadPartResult;
import com.torrorex.galaxis.groovy.upload.GroovyUploadRemoteService;
import com.torrorex.galaxis.groovy.upload.GroovyUploadUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class HuaweicloudService implements GroovyUploadRemoteService, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(HuaweicloudService.class);
    @Autowired
    public HuaweicloudProperties properties;
    // lazy, so that GroovyUploadUtils, which collects this service when it is set up, finds it
    @Autowired
    @Lazy
    private GroovyUploadUtils groovyUploadUtils;
    /**
     * This is null until afterPropertiesSet runs, and every method shares this single client.
     */
    private ObsClient obsClient;
    private String bucketName;
    /**
     * Timeouts are in milliseconds, so 180000 is three minutes, and zero retries makes each failed
     * request surface at once.
     */
    private int connectionTimeout = 180000;
    private int socketTimeout = 180000;
    private int maxErrorRetry = 0;
    private int socketWriteBufferSize = 321024;
    private int socketReadBufferSize = 321024;
    private int writeBufferSize = 321024;
    private int readBufferSize = 321024;


    @Override
    public void afterPropertiesSet() {
        log.info("--->HuaweicloudService--->client init");
        HuaweicloudProperties.ObsProperties obsProperties = properties.getObs();
        obsClient = createClient(obsProperties);
        bucketName = obsProperties.getBucketName();
    }

    private ObsClient createClient(HuaweicloudProperties.ObsProperties obsProperties) {
        String endPoint = obsProperties.getEndPoint();
        String ak = obsProperties.getAccessKey();
        String sk = obsProperties.getSecretKey();

        ObsConfiguration config = createObsConfig(endPoint);

        return new ObsClient(ak, sk, config);
    }

    /**
     * These fields are read only here, so changing them after the client exists has no effect on
     * it.
     */
    private ObsConfiguration createObsConfig(String endPoint) {
        ObsConfiguration config = new ObsConfiguration();
        config.setEndPoint(endPoint);
        config.setConnectionTimeout(connectionTimeout);
        config.setSocketTimeout(socketTimeout);
        config.setMaxErrorRetry(maxErrorRetry);
        config.setSocketWriteBufferSize(socketWriteBufferSize);
        config.setSocketReadBufferSize(socketReadBufferSize);
        config.setWriteBufferSize(writeBufferSize);
        config.setReadBufferSize(readBufferSize);
        return config;
    }

    @Override
    public void destroy() throws Exception {
        log.info("--->HuaweicloudService--->client close");
        obsClient.close();
    }

    /**
     * The file is read from directory filePath but stored under key fileName alone. It is deleted
     * in the finally block whether or not the upload succeeds, and an ObsException is rethrown as
     * is, unlike in the other overloads.
     */
    public void uploadFile(String filePath, String fileName) {
        File file = new File(filePath, fileName);
        try {
            obsClient.putObject(bucketName, fileName, file);
        } catch (ObsException e) {
            log.error("上传文件失败:{}", e.toString());
            throw e;
        } finally {
            file.delete();
        }
    }

    /**
     * The controller uses this overload. It reports no progress, and it logs an ObsException and
     * then replaces it with a RuntimeException carrying only a generic message.
     */
    public void uploadFile(byte[] bytes, String fileName) {
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            obsClient.putObject(bucketName, fileName, bis);
        } catch (ObsException e) {
            log.error("上传文件失败:{}", e.toString());
            throw new RuntimeException("华为云连接异常");
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String uploadFile(byte[] bytes, String fileName, long contentLength) {
        return uploadFile(bytes, fileName, contentLength, 1, 1);
    }

    @Override
    public String uploadFile(byte[] bytes, String fileName, long contentLength, int uploadCount, int uploadIndex) {
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            PutObjectRequest request = new PutObjectRequest(bucketName, fileName, bis);
            request.setProgressListener(status -> {
                // the second half of the progress: file uploadIndex (from 1) of uploadCount
                int progress = (int) (50.0 + (uploadIndex - 1 + status.getTransferPercentage() / 100.0) * 50.0 / uploadCount);
                // Example: upload 2 of 2 at 50 percent gives 50 + (1 + 0.5) * 50 / 2 = 87.5, which
                // is truncated to 87.
                groovyUploadUtils.updateProgress(progress);
            });
            request.setProgressInterval(1024 * 1024L);
            ObjectMetadata metadata = new ObjectMetadata();
            // The declared length is taken from the caller, not from bytes.length.
            metadata.setContentLength(contentLength);
            request.setMetadata(metadata);
            obsClient.putObject(request);
        } catch (ObsException e) {
            log.error("上传文件失败:{}", e.toString());
            throw new RuntimeException("华为云连接异常");
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is reached only when putObject returned, since every failure leaves by exception;
        // the path matches the controller's preview route.
        return "/huawei/file/preview/" + fileName;
    }

    @Override
    @SneakyThrows
    public String segmentUploadFile(InputStream inputStream, String fileName, long contentLength) {
        // @SneakyThrows lets the IOException from reading the stream escape without a throws
        // clause.
        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucketName, fileName);
        InitiateMultipartUploadResult result = obsClient.initiateMultipartUpload(request);
        String uploadId = result.getUploadId();
        System.out.println("\t" + uploadId);

        // 上传段
        long partSize = 5 * 1024 * 1024;
        long fileSize = contentLength;
        // This is ceiling division: 12 MiB gives 2 full parts plus a 2 MiB remainder, so 3 parts.
        // A length of 0 gives 0 parts, so the loop is skipped and completion is requested with an
        // empty list.
        long partCount = fileSize % partSize == 0 ? fileSize / partSize : (fileSize / partSize) + 1;
        List<PartEtag> partEtags = Collections.synchronizedList(new ArrayList<PartEtag>());
        for (int i = 0; i < partCount; i++) {
            long offset = i * partSize;
            // Only the last part can be shorter; in the 12 MiB case it is 12 - 10 = 2 MiB.
            long currPartSize = (i + 1 == partCount) ? fileSize - offset : partSize;
            // 段序号从1开始
            int partNumber = i + 1;

            UploadPartRequest uploadPartRequest = new UploadPartRequest();
            uploadPartRequest.setBucketName(bucketName);
            uploadPartRequest.setObjectKey(fileName);
            uploadPartRequest.setUploadId(uploadId);
            // each part gets its own bytes: the SDK buffers ahead of the part in a shared stream and
            // closes it after the part
            uploadPartRequest.setInput(new ByteArrayInputStream(IOUtils.toByteArray(inputStream, currPartSize)));
            // The part size equals the bytes read for this part, and IOUtils.toByteArray throws if
            // the stream ends before currPartSize bytes.
            uploadPartRequest.setPartSize(currPartSize);
            uploadPartRequest.setOffset(offset);
            uploadPartRequest.setPartNumber(partNumber);

            try {
                UploadPartResult uploadPartResult = obsClient.uploadPart(uploadPartRequest);
                System.out.println("Part#" + partNumber + " done\n");

                // Parts finish in loop order, so the ETag list is already sorted by part number
                // when it reaches completion.
                partEtags.add(new PartEtag(uploadPartResult.getEtag(), uploadPartResult.getPartNumber()));
            } catch (ObsException e) {
                e.printStackTrace();
                // a missing part would complete a broken object
                obsClient.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, fileName, uploadId));
                // The original exception is rethrown after the abort; if the abort itself fails,
                // its exception replaces this one.
                throw e;
            }
        }

        // 合并段
        CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(
                bucketName,
                fileName, uploadId, partEtags);

        // This is reached only after every part succeeded, and it joins the parts into one object
        // under fileName.
        obsClient.completeMultipartUpload(completeMultipartUploadRequest);
        return "/huawei/file/preview/" + fileName;
    }


    /**
     * type is compared with download; any other value, such as preview, sends no
     * Content-Disposition, so a browser can show the file inline. The object key is fileName
     * unchanged, and only the name in the header is shortened.
     */
    public void downloadFile(String type, String fileName, HttpServletResponse response) throws Exception {
        String fname = "";
        // 去掉上传时加在文件名前的13位时间戳
        if (fileName.length() > 13) {
            // Example: the timestamp followed by report 1.pdf yields report+1.pdf, since
            // URLEncoder turns spaces into plus signs. Names of 13 characters or fewer are sent
            // unencoded.
            fname = URLEncoder.encode(fileName.substring(13), StandardCharsets.UTF_8);
        } else {
            fname = fileName;
        }
        response.addHeader("filename", fname);
        // nosniff stops browsers from guessing another content type, and the sandbox policy keeps
        // inline HTML from running with the site's privileges.
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("Content-Security-Policy", "sandbox");
        if (type.equals(
                "download")) {
            response.addHeader("Content-Disposition",
                    "attachment");
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            ObsObject obsObject = obsClient.getObject(bucketName, fileName);
            if (obsObject.getMetadata() != null && obsObject.getMetadata().getContentType() != null) {
                // The content type is set before the output stream is taken, because headers
                // cannot change once the body is committed.
                response.setContentType(obsObject.getMetadata().getContentType());
            }
            in = obsObject.getObjectContent();
            out = response.getOutputStream();
            IOUtils.copy(in, out);
        } catch (ObsException e) {
            log.error("下载文件失败:{}", e.toString());
            throw new RuntimeException("华为云连接异常");
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
