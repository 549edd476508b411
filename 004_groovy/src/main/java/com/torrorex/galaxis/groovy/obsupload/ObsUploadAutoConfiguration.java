/*
 * Wires the upload feature only when wotu.obs-upload.url is set. It binds both property classes
 * and defines the service, OBS client wrapper and servlet beans, then mounts the servlet at that
 * URL.
 */
package com.torrorex.galaxis.groovy.obsupload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = {"wotu.obs-upload.url"})
@EnableConfigurationProperties({ObsUploadProperties.class, ObsProperties.class})
public class ObsUploadAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ObsUploadAutoConfiguration.class);

    @Autowired
    private ObsUploadProperties properties;

    @Bean
    public ObsUploadService obsUploadService() {
        return new ObsUploadService();
    }

    @Bean
    public ObsService obsService() {
        log.info("\r\n=================================\r\n ObsService Init\r\n================================");
        // Created with new, but as a bean it still gets its properties injected and
        // afterPropertiesSet called.
        return new ObsService();
    }

    @Bean
    public ObsUploadServlet obsUploadServlet() {
        return new ObsUploadServlet();
    }

    @Bean
    public ServletRegistrationBean<ObsUploadServlet> getObsUploadServlet() {
        String url = properties.getUrl();
        log.info("\r\n=================================\r\n ObsUploadServlet Registration : \"{}\"\r\n================================", url);
        // Calling obsUploadServlet() inside this configuration class returns the container's bean
        // rather than a fresh object. The registered servlet is therefore the one whose
        // ObsUploadService field was injected.
        return new ServletRegistrationBean<>(obsUploadServlet(), url);
    }
}
