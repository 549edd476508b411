/*
 * Registers a servlet filter on every URL that logs each HTTP request's method, URI and query
 * string to the "ECHO" logger before the chain runs, and again with the elapsed milliseconds after
 * it. The filter also sets a WOTU-HOST header to the JVM's runtime name and a WOTU-COST header
 * with the elapsed time. Requests whose URI matches an ignore pattern from EchoProperties, and
 * non-HTTP requests, go through the chain untouched. The configuration applies when
 * wotu.echo.enable is absent or equals "true".
 */
package com.torrorex.galaxis.echo;

import com.google.common.collect.Maps;
import com.torrorex.galaxis.WotuUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

@Configuration
@ConditionalOnProperty(name = EchoProperties.PREFIX + ".enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(EchoProperties.class)
public class EchoRequestAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(EchoRequestAutoConfiguration.class);
    /**
     * The runtime MXBean name is read once at class load and sent on every logged response as
     * WOTU-HOST.
     */
    private static final String PID = ManagementFactory.getRuntimeMXBean().getName();
    private static final Logger LOGGER = LoggerFactory.getLogger("ECHO");
    private static final PathMatcher MATCHER = new AntPathMatcher();
    @Autowired
    private EchoProperties echoProperties;

    @Bean
    public FilterRegistrationBean<EchoFilter> echoFilter() {
        FilterRegistrationBean<EchoFilter> bean = new FilterRegistrationBean<>(new EchoFilter());
        bean.addUrlPatterns("/*");
        bean.setName("EchoFilter");
        return bean;
    }


    /**
     * An inner, non-static class, so each instance reads the ignore list from the enclosing
     * configuration's injected EchoProperties on every request.
     */
    public class EchoFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
            // An empty map is passed, so the banner only announces that the filter has started.
            WotuUtils.printBanner(log, "EchoFilter", Maps.newLinkedHashMap());
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response,
                             FilterChain chain) throws IOException, ServletException {
            if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
                HttpServletResponse httpResponse = (HttpServletResponse) response;
                HttpServletRequest httpRequest = (HttpServletRequest) request;
                // requests matching an ignore pattern pass through without logging
                if (echoProperties.getIgnore() != null && echoProperties.getIgnore().size() > 0) {
                    for (String path : echoProperties.getIgnore()) {
                        // The first matching pattern ends the loop, and the request goes through
                        // the chain with no log line and no WOTU headers.
                        if (MATCHER.match(path, httpRequest.getRequestURI())) {
                            chain.doFilter(httpRequest, httpResponse);
                            return;
                        }
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append(httpRequest.getMethod()).append(" - ").append(httpRequest.getRequestURI());
                if (httpRequest.getQueryString() != null) {
                    sb.append(" - ").append(httpRequest.getQueryString());
                }
                long c = System.currentTimeMillis();
                LOGGER.info(sb.toString());
                httpResponse.setHeader("WOTU-HOST", PID);
                // A placeholder is set before the chain, because once the response is committed
                // during the chain, the later setHeader has no effect and this "0" is what the
                // client sees.
                httpResponse.setHeader("WOTU-COST", "0");
                chain.doFilter(httpRequest, httpResponse);
                final long cost = System.currentTimeMillis() - c;
                // Elapsed wall-clock time, e.g. a start of 1000 ms and an end of 1045 ms sends
                // "45" and logs "GET - /x - cost:45ms".
                httpResponse.setHeader("WOTU-COST", Long.toString(cost));
                LOGGER.info(sb.append(" - cost:").append(cost).append("ms").toString());
            } else {
                // Non-HTTP requests skip the ignore check, the logging and the headers.
                chain.doFilter(request, response);
            }
        }

        @Override
        public void destroy() {
            log.info("EchoFilter destroyed");
        }
    }
}
