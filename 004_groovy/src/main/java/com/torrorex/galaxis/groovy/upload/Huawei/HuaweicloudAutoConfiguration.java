/*
 * Activates OBS file storage only when the property wotu.huaweicloud.obs.endPoint is set. It binds
 * HuaweicloudProperties and scans this package for the other components.
 */
package com.torrorex.galaxis.groovy.upload.Huawei;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 华为云 OBS配置
 */
@Configuration
@ConditionalOnProperty(
        name = {"wotu.huaweicloud.obs.endPoint"}
)
@ComponentScan("com.torrorex.galaxis.groovy.upload.Huawei")
@EnableConfigurationProperties({HuaweicloudProperties.class})
public class HuaweicloudAutoConfiguration {

    // As a container bean, the service still gets its autowired fields and the afterPropertiesSet
    // call that builds its client.
    @Bean
    public HuaweicloudService getHuaweicloudService() {
        return new HuaweicloudService();
    }

}
