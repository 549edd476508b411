/*
 * Binds settings under wotu.groovy: the servlet context path, the packages whose classes may be
 * called, and the dev-mode switch with its script roots.
 */
package com.torrorex.galaxis.groovy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = WotuGroovyProperties.PREFIX, ignoreUnknownFields = true)
public class WotuGroovyProperties {

    private static final Logger log = LoggerFactory.getLogger(WotuGroovyProperties.class);

    public static final String PREFIX = "wotu.groovy";

    /**
     * servlet 映射的上下文路径
     */
    private String contextPath;
    /**
     * groovy 扫描路径 例如 com.xxx.api
     */
    private String[] scanPackage;

    /**
     * 开发模式下从 devSrcLocation 加载 groovy 脚本
     */
    private Boolean devMode = false;

    /**
     * Defaults to an empty array and is passed whole to the GroovyScriptEngine constructor on each
     * refresh, so with no entries dev mode has no root to load scripts from.
     */
    private String[] devSrcLocation = new String[]{};

    public String getContextPath() {
        return contextPath;
    }

    /**
     * Stays null unless configured, and then every non-dev request is refused as an illegal path.
     */
    public String[] getScanPackage() {
        return scanPackage;
    }

    public Boolean getDevMode() {
        return devMode;
    }

    public String[] getDevSrcLocation() {
        return devSrcLocation;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setScanPackage(String[] scanPackage) {
        this.scanPackage = scanPackage;
    }

    public void setDevMode(Boolean devMode) {
        this.devMode = devMode;

    }

    public void setDevSrcLocation(String[] devSrcLocation) {
        this.devSrcLocation = devSrcLocation;
    }
}
