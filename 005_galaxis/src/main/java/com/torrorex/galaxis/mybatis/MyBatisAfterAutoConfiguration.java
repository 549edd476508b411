package com.torrorex.galaxis.mybatis;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * mybatis 在其他自动配置类后面加载
 *
 */
@Configuration
@AutoConfigureAfter({SqlSessionFactory.class, MybatisPlusProperties.class})
public class MyBatisAfterAutoConfiguration {

    private static final ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();

    @Autowired
    private MybatisPlusProperties mybatisPlusProperties;

    @Autowired
    private ApplicationContext applicationContext;

    // @AutoConfigureAfter orders this class after the listed types only when it is loaded as an
    // auto-configuration, not when it is picked up by component scanning.
    @Bean
    public MapperHotDeployPlugin mapperHotDeployPlugin() {
        return new MapperHotDeployPlugin();
    }
}
