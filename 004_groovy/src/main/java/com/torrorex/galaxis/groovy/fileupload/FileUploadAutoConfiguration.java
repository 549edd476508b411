/*
 * Registers the upload endpoint only when wotu.file-upload.url is set: it exposes the service and
 * the servlet as beans, binds FileUploadProperties from configuration, and maps the servlet to
 * that URL.
 */
package com.torrorex.galaxis.groovy.fileupload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "wotu.file-upload.url")
@EnableConfigurationProperties(FileUploadProperties.class)
public class FileUploadAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(FileUploadAutoConfiguration.class);

    @Autowired
    private FileUploadProperties properties;

    @Bean
    public FileUploadService fileUploadService() {
        return new FileUploadService();
    }

    @Bean
    public FileUploadServlet fileUploadServlet() {
        return new FileUploadServlet();
    }

    @Bean
    public ServletRegistrationBean<FileUploadServlet> getFileUploadServlet() {
        String url = properties.getUrl();
        log.info("\r\n=================================\r\n FileUploadServlet Registration : \"{}\"\r\n================================", url);
        // Calling fileUploadServlet() here goes through the configuration proxy and yields the
        // same singleton bean, so the registered servlet is the one with its fields injected.
        return new ServletRegistrationBean<>(fileUploadServlet(), url);
    }
}
