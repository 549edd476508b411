/*
 * Binds the static resource routes under the wotu.static-resource prefix, each giving a URL
 * pattern, a filesystem directory and a cache flag. The auto-configuration reads this list once,
 * when it adds resource handlers.
 */
package com.torrorex.galaxis.asset;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = StaticResourceProperties.PREFIX)
public class StaticResourceProperties {
    public static final String PREFIX = "wotu.static-resource";
    /**
     * Stays null when no routes are configured, and the auto-configuration then registers nothing.
     */
    @NestedConfigurationProperty
    private List<UrlMapping> routes;

    public List<UrlMapping> getRoutes() {
        return routes;
    }

    public void setRoutes(List<UrlMapping> routes) {
        this.routes = routes;
    }

    public static class UrlMapping {
        private String url;
        private String location;
        /**
         * Kept as text rather than a boolean; only "true", compared ignoring case, turns on 30-day
         * caching, and anything else, null included, gives no-store.
         */
        private String cache;

        public String getUrl() {
            return url;
        }

        public String getLocation() {
            return location;
        }

        public String getCache() {
            return cache;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setCache(String cache) {
            this.cache = cache;
        }
    }
}
