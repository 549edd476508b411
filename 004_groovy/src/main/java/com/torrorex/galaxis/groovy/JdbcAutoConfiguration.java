/*
 * Registers the JDBC beans scripts use: a singleton Dao built from the bound wotu.groovy.jdbc
 * properties, a prototype transaction service behind a class proxy, a result transform service and
 * three value converters.
 */
package com.torrorex.galaxis.groovy;

import com.torrorex.galaxis.groovy.jdbc.Dao;
import com.torrorex.galaxis.groovy.jdbc.DaoResultTransformService;
import com.torrorex.galaxis.groovy.jdbc.TransactionService;
import com.torrorex.galaxis.groovy.jdbc.convert.BigDecimalConvert;
import com.torrorex.galaxis.groovy.jdbc.convert.StringNullConvert;
import com.torrorex.galaxis.groovy.jdbc.convert.TimestampConvert;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Configuration
@EnableConfigurationProperties({JdbcProperties.class})
public class JdbcAutoConfiguration {

    @Autowired(required = false)
    JdbcProperties properties;

    @Bean
    public Dao dao() {
        // The Dao is the only bean here that receives the bound properties.
        return new Dao(properties);
    }

    @Bean
    @Scope(value = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public TransactionService transactionService() {
        return new TransactionService();
    }

    @Bean
    public DaoResultTransformService daoResultTransform() {
        return new DaoResultTransformService();
    }

    @Bean
    public TimestampConvert timestampConvert() {
        return new TimestampConvert();
    }

    @Bean
    public StringNullConvert stringNullConvert() {
        return new StringNullConvert();
    }
    @Bean
    public BigDecimalConvert bigDecimalConvert() {
        return new BigDecimalConvert();
    }
}
