/*
 * Holds the settings bound from keys under wotu.obs-upload. Unknown keys there are ignored rather
 * than failing startup.
 */
package com.torrorex.galaxis.groovy.obsupload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(
        prefix = "wotu.obs-upload",
        ignoreUnknownFields = true
)
public class ObsUploadProperties {

    private static final Logger log = LoggerFactory.getLogger(ObsUploadProperties.class);

    private String url;
    /**
     * This prefix is joined directly to the generated object name with nothing inserted between. A
     * value of files/ gives files/ followed by the 32-character id and the extension.
     */
    private String downloadUrl;

    private ObsProperties obsProperties;

    public String getUrl() {
        return url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public ObsProperties getObsProperties() {
        return obsProperties;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setObsProperties(final ObsProperties obsProperties) {
        this.obsProperties = obsProperties;
    }
}
