/*
 * Registers Spring MVC static resource handlers from the configured routes, mapping each route's
 * URL pattern to a directory that normLocation turns into a "file:" location ending with "/". A
 * route whose cache value is "true" in any letter case gets a 30-day max-age Cache-Control header,
 * and any other value, null included, gets no-store. Each URL-to-location pair is logged as it is
 * registered, and all of them are then printed together in one banner. Nothing is registered and
 * no banner is printed when the routes list is null.
 */
package com.torrorex.galaxis.asset;

import com.google.common.collect.Maps;
import com.torrorex.galaxis.FileUtilExt;
import com.torrorex.galaxis.WotuUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableConfigurationProperties(StaticResourceProperties.class)
public class StaticResourceAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(StaticResourceAutoConfiguration.class);
    @Autowired
    private StaticResourceProperties properties;

    @Bean
    public WebMvcConfigurer webMvcConfigurer() {
        return new WebMvcConfigurer() {
            @Override
            public void addResourceHandlers(ResourceHandlerRegistry registry) {
                // A null list means the routes property was never bound, so the method returns
                // before the registry or the banner is touched.
                if (properties.getRoutes() == null) {
                    return;
                }
                // The linked map keeps the configured order for the banner; a repeated URL
                // replaces the earlier pair here, though both handlers are still added to the
                // registry.
                final Map<String, String> mapsRecord = Maps.newLinkedHashMap();
                for (final StaticResourceProperties.UrlMapping entry : properties.getRoutes()) {
                    String url = entry.getUrl();
                    final String path = normLocation(entry.getLocation());
                    final ResourceHandlerRegistration handle = registry.addResourceHandler(url)
                            .addResourceLocations(path);
                    // Comparing from the literal side keeps a missing cache value from throwing
                    // and sends it to the no-store branch.
                    if ("true".equalsIgnoreCase(entry.getCache())) {
                        handle.setCacheControl(CacheControl.maxAge(30, TimeUnit.DAYS));
                    } else {
                        handle.setCacheControl(CacheControl.noStore());
                    }
                    mapsRecord.put(url, path);
                    log.info("ResourceHandler: {} ==> {}", url, path);
                }
                WotuUtils.printBanner(log, "StaticResource", mapsRecord);
            }
        };
    }


    /**
     * Turns a configured directory into a "file:" resource location ending with "/".
     */
    private String normLocation(String location) {
        String path = FileUtilExt.normalizePath(location);
        // For example, if normalizePath returns "/srv/www", the prefix gives "file:/srv/www" and
        // the next step gives "file:/srv/www/".
        if (!path.startsWith("file:")) {
            path = "file:" + path;
        }
        // Without the trailing slash, resolving a requested file relative to the location would
        // replace the directory's last segment instead of descending into it.
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }
}
