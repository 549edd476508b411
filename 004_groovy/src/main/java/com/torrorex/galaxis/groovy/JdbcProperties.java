/*
 * Holds the single setting bound from wotu.groovy.jdbc, a date conversion switch, which
 * JdbcAutoConfiguration hands to the Dao.
 */
package com.torrorex.galaxis.groovy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = JdbcProperties.PREFIX, ignoreUnknownFields = true)
public class JdbcProperties {

    private static final Logger log = LoggerFactory.getLogger(JdbcProperties.class);

    public static final String PREFIX = "wotu.groovy.jdbc";
    /**
     * 日期自动转换开关
     */
    private Boolean autoDateConvert;

    /**
     * Returns null rather than false when the key is absent, since the field has no default.
     */
    public Boolean getAutoDateConvert() {
        return autoDateConvert;
    }

    public void setAutoDateConvert(Boolean autoDateConvert) {
        this.autoDateConvert = autoDateConvert;
    }
}
