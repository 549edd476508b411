/*
 * Registers the mobile upload servlet with the embedded servlet container at the path given by
 * wotu.mobile-upload.url, and the whole configuration is skipped when that property is absent. The
 * bound properties are injected, and the registration bean reads the URL, logs it and maps the
 * servlet bean to it.
 */
package com.torrorex.galaxis.groovy.mobileupload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "wotu.mobile-upload.url")
@EnableConfigurationProperties({MobileUploadProperties.class})
public class MobileUploadAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MobileUploadAutoConfiguration.class);

    @Autowired
    private MobileUploadProperties properties;

    @Bean
    public MobileUploadServlet mobileUploadServlet() {
        return new MobileUploadServlet();
    }

    @Bean
    public ServletRegistrationBean<MobileUploadServlet> getMobileUploadServlet() {
        String url = this.properties.getUrl();
        log.info("\r\n=================================\r\n MobileUploadServlet Registration : \"{}\"\r\n================================", url);
        // Inside a proxied configuration class this call returns the container's singleton servlet
        // bean rather than a new object, so the registered instance is the one whose autowired
        // fields Spring has filled.
        return new ServletRegistrationBean<>(this.mobileUploadServlet(), url);
    }

}
