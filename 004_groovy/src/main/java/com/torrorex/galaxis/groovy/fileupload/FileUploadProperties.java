/*
 * Holds the wotu.file-upload settings: the URL the servlet is mapped to, the prefix joined to
 * stored names to form download links, and the directory uploads are written to; unknown keys
 * under the prefix are ignored.
 */
package com.torrorex.galaxis.groovy.fileupload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "wotu.file-upload", ignoreUnknownFields = true)
public class FileUploadProperties {
    private static final Logger log = LoggerFactory.getLogger(FileUploadProperties.class);
    private String url;
    /**
     * Prepended as-is to the generated file name, so it needs its own trailing separator.
     */
    private String downloadUrl;
    private String filePath;

    public String getUrl() {
        return url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }
}
