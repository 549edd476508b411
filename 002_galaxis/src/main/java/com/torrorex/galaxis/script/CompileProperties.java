/*
 * Holds the compile settings that Spring binds from properties under the wotu.compile prefix.
 */
package com.torrorex.galaxis.script;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 脚本源码自动编译配置
 */
@ConfigurationProperties(prefix = CompileProperties.PREFIX)
public class CompileProperties {
    /**
     * 配置前缀
     */
    public static final String PREFIX = "wotu.compile";

    /**
     * 客户端包基础路径
     */
    private String client;

    public String getClient() {
        return client;
    }

    /**
     * Spring sets this from wotu.compile.client; if that property is absent, the value stays null.
     */
    public void setClient(final String client) {
        this.client = client;
    }
}
