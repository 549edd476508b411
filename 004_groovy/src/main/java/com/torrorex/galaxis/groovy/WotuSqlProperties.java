/*
 * Spring Boot binds the wotu.sql properties here. Only contextPath is kept; it stays null when
 * unset, and other keys under the prefix are ignored.
 */
package com.torrorex.galaxis.groovy;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = WotuSqlProperties.PREFIX, ignoreUnknownFields = true)
public class WotuSqlProperties {

    public static final String PREFIX = "wotu.sql";

    /**
     * servlet 映射的上下文路径
     */
    private String contextPath;

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }
}
