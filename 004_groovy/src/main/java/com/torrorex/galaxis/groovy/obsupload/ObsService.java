/*
 * Wraps one OBS client that stores byte arrays as objects in the configured bucket. Spring injects
 * the properties and then calls afterPropertiesSet, which builds the client from the endpoint,
 * access key and secret key, plus the fixed timeout, retry and buffer settings below. destroy
 * closes the client at shutdown. Every uploadFile call shares that one client, so uploads work
 * only after initialisation.
 */
package com.torrorex.galaxis.groovy.obsupload;

import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ObsService implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ObsService.class);

    @Autowired
    public ObsProperties properties;

    private ObsClient obsClient;

    /**
     * createObsConfig copies these seven values into the client configuration. They are not read
     * from properties, so changing them means changing the code.
     */
    private int connectionTimeout = 180000;

    private int socketTimeout = 180000;

    /**
     * Passed to setMaxErrorRetry, so the client is asked to make no retries after a failed
     * request.
     */
    private int maxErrorRetry = 0;

    private int socketWriteBufferSize = 321024;

    private int socketReadBufferSize = 321024;

    private int writeBufferSize = 321024;

    private int readBufferSize = 321024;


    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("--->ObsService--->client init");
        // Runs after injection, so properties is already set when createClient reads the endpoint
        // and keys from it.
        this.obsClient = createClient();
    }

    @Override
    public void destroy() throws Exception {
        try {
            log.info("--->ObsService--->client close");
            obsClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化 ObsClient
     *
     * @return
     */
    private ObsClient createClient() {
        String endPoint = properties.getEndPoint();
        String ak = properties.getAccessKey();
        String sk = properties.getSecretKey();
        ObsConfiguration config = createObsConfig(endPoint);
        return new ObsClient(ak, sk, config);
    }

    /**
     * 配置 ObsClient
     *
     * @param endPoint
     * @return
     */
    private ObsConfiguration createObsConfig(String endPoint) {
        ObsConfiguration config = new ObsConfiguration();
        config.setEndPoint(endPoint);
        config.setConnectionTimeout(this.connectionTimeout);
        config.setSocketTimeout(this.socketTimeout);
        config.setMaxErrorRetry(this.maxErrorRetry);
        config.setSocketWriteBufferSize(this.socketWriteBufferSize);
        config.setSocketReadBufferSize(this.socketReadBufferSize);
        config.setWriteBufferSize(this.writeBufferSize);
        config.setReadBufferSize(this.readBufferSize);
        return config;
    }

    /**
     * 将文件上传到华为云obs
     *
     * @param bytes   文件数据
     * @param fileKey 存储的对象名
     */
    public void uploadFile(byte[] bytes, String fileKey) {
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            obsClient.putObject(properties.getBucketName(), fileKey, bis);
        } catch (ObsException e) {
            // An ObsException is logged and replaced by a RuntimeException that carries only a
            // fixed message, so callers see no service details. Other runtime exceptions pass
            // through unchanged.
            log.error("上传文件失败:{}", e.toString());
            throw new RuntimeException("华为云连接异常");
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
