/*
 * Registers WotuSqlServlet as a bean and maps it under the configured context path, only when the
 * context-path property is set; the properties class is bound here so it can be injected.
 */
package com.torrorex.galaxis.groovy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = WotuSqlProperties.PREFIX + ".context-path", matchIfMissing = false)
@EnableConfigurationProperties({WotuSqlProperties.class})
public class WotuSqlAutoConfiguration {

    @Autowired
    private WotuSqlProperties properties;

    @Bean
    public WotuSqlServlet wotuSqlServlet() {
        return new WotuSqlServlet();
    }

    @Bean
    public ServletRegistrationBean<WotuSqlServlet> getWotuSqlServlet(@Autowired WotuSqlServlet wotuSqlServlet) {

        String url = properties.getContextPath() + "/*";
        return new ServletRegistrationBean<WotuSqlServlet>(wotuSqlServlet(), url);
    }

}
