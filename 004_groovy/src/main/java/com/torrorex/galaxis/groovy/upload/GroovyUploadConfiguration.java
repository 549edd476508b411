/*
 * Registers the upload service and the shared upload helper as Spring beans, so
 * GroovyUploadServiceImp can have GroovyUploadUtils autowired.
 */
package com.torrorex.galaxis.groovy.upload;

import com.torrorex.galaxis.groovy.GroovyUploadService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GroovyUploadConfiguration {

    @Bean
    public GroovyUploadService groovyUploadServiceImp() {
        return new GroovyUploadServiceImp();
    }

    @Bean
    public GroovyUploadUtils groovyUploadUtils() {
        return new GroovyUploadUtils();
    }
}
