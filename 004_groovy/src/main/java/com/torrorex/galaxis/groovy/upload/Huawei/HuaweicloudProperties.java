/*
 * Binds wotu.huaweicloud.obs into a nested class. That class adds nothing to the obs-upload
 * ObsProperties, so the same four settings fill the same shape under either prefix.
 */
package com.torrorex.galaxis.groovy.upload.Huawei;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 华为云配置
 */
@ConfigurationProperties(prefix = "wotu.huaweicloud", ignoreUnknownFields = true)
public class HuaweicloudProperties {

    private ObsProperties obs;

    public ObsProperties getObs() {
        return obs;
    }

    public void setObs(ObsProperties obs) {
        this.obs = obs;
    }

    public static class ObsProperties extends com.torrorex.galaxis.groovy.obsupload.ObsProperties {
    }
}
