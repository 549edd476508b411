/*
 * Spring configuration that binds the wotu.groovy properties, registers the script service, the
 * servlet and the context helper as beans, then maps that servlet under the configured context
 * path.
 */
package com.torrorex.galaxis.groovy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({WotuGroovyProperties.class})
public class GroovyScriptAutoConfiguration {

    @Autowired
    private WotuGroovyProperties properties;

    @Bean
    public WotuGroovyService wotuGroovyService() {
        return new WotuGroovyService();
    }

    @Bean
    public WotuGroovyServlet wotuGroovyServlet() {
        return new WotuGroovyServlet();
    }

    @Bean
    public GroovySpringContextHelper groovySpringContextHelper() {
        return new GroovySpringContextHelper();
    }

    @Bean
    public ServletRegistrationBean<WotuGroovyServlet> getWotuGroovyServlet(@Autowired WotuGroovyService wotuGroovyService) {
        String url = properties.getContextPath() + "/*";
        return new ServletRegistrationBean<>(wotuGroovyServlet(), url);
    }

}
