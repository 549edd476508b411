/*
 * Holds, under the wotu.echo prefix, the Ant-style path patterns whose requests the echo filter
 * passes on without logging or timing headers.
 */
package com.torrorex.galaxis.echo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = EchoProperties.PREFIX)
public class EchoProperties {
    private static final Logger log = LoggerFactory.getLogger(EchoProperties.class);
    public static final String PREFIX = "wotu.echo";

    /**
     * Patterns are matched against the full request URI, so they must include any context path; a
     * null or empty list ignores nothing.
     */
    @NestedConfigurationProperty
    private List<String> ignore;

    public List<String> getIgnore() {
        return ignore;
    }

    public void setIgnore(List<String> ignore) {
        this.ignore = ignore;
    }
}
