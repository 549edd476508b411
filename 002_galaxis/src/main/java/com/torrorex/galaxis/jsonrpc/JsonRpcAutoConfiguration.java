/*
 * Registers the jsonrpc4j exporter as a Spring bean, so that service implementations in the
 * application context are exposed over JSON-RPC without each needing its own exporter setup.
 */
package com.torrorex.galaxis.jsonrpc;

import com.googlecode.jsonrpc4j.spring.AutoJsonRpcServiceImplExporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 配置JSON-RPC方式访问
 */
@Configuration
public class JsonRpcAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(JsonRpcAutoConfiguration.class);

    /**
     * 自动实例化JsonRPC服务实现类并暴露
     */
    @Bean
    public AutoJsonRpcServiceImplExporter rpcServiceImplExporter() {
        // The exporter takes no arguments; it finds the service beans itself in the context it is
        // registered in.
        return new AutoJsonRpcServiceImplExporter();
    }
}
