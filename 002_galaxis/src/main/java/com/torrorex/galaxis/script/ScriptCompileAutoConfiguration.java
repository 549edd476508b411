/*
 * Creates the ScriptCompiler bean from the bound compile settings, using the configured client
 * base path. The class only takes effect when wotu.compile.auto is present and not false.
 */
package com.torrorex.galaxis.script;

import com.google.common.base.Strings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 方便使用的脚本编译客户端
 */
@Configuration
@ConditionalOnProperty(name = CompileProperties.PREFIX + ".auto")
@EnableConfigurationProperties(CompileProperties.class)
public class ScriptCompileAutoConfiguration {
    /**
     * Spring injects the instance that the EnableConfigurationProperties annotation above
     * registers.
     */
    @Autowired
    public CompileProperties properties;

    @Bean("autoCompileClient")
    public ScriptCompiler autoCompileClient() {
        // An unset property and an empty value are both rejected here, so neither reaches the
        // ScriptCompiler constructor.
        if (!Strings.isNullOrEmpty(properties.getClient())) {
            return new ScriptCompiler(properties.getClient());
        }
        // Without a client path, no compiler is built and this method returns null.
        return null;
    }
}
