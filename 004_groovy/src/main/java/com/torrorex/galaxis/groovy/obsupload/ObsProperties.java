/*
 * Holds the four OBS connection settings bound from wotu.obs-upload.obs-properties: end-point,
 * access-key, secret-key and bucket-name. All are plain strings with no defaults and no checks, so
 * each is null until set. The nested class in HuaweicloudProperties inherits the same four fields
 * and setters, so the same shape also binds under wotu.huaweicloud.obs.
 */
package com.torrorex.galaxis.groovy.obsupload;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The OBS endpoint, keys and bucket; HuaweicloudProperties.ObsProperties reuses them.
 */
@ConfigurationProperties(prefix = "wotu.obs-upload.obs-properties", ignoreUnknownFields = true)
public class ObsProperties {
    private String endPoint;
    private String accessKey;
    private String secretKey;
    private String bucketName;

    public String getEndPoint() {
        return endPoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
}
