/*
 * Holds the wotu.mobile-upload.* settings that Spring binds. url is both the servlet mapping and
 * the base of the upload link sent to the scanning device, and uploadType picks the storage
 * backend used by the servlet's POST handler.
 */
package com.torrorex.galaxis.groovy.mobileupload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Keys under the prefix that match no field are ignored instead of failing the binding.
 */
@ConfigurationProperties(prefix = "wotu.mobile-upload", ignoreUnknownFields = true)
public class MobileUploadProperties {

    private static final Logger log = LoggerFactory.getLogger(MobileUploadProperties.class);

    /**
     * url 访问路径
     */

    private String url;
    /**
     * Compared against "file" and "obs" by the servlet; any other value, including null, makes
     * every upload request throw.
     */
    private String uploadType;
    private Boolean loginAuth;

    public MobileUploadProperties() {
    }

    public String getUrl() {
        return this.url;
    }

    public String getUploadType() {
        return this.uploadType;
    }

    public Boolean getLoginAuth() {
        return this.loginAuth;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setUploadType(final String uploadType) {
        this.uploadType = uploadType;
    }

    public void setLoginAuth(final Boolean loginAuth) {
        this.loginAuth = loginAuth;
    }


}
