/*
 * Supplies MyBatis-Plus settings: a customizer that binds null parameters as JDBC NULL, and an
 * interceptor chain that runs pagination before optimistic locking.
 */
package com.torrorex.galaxis.mybatis;

import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.apache.ibatis.type.JdbcType;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * mybatis 配置
 *
 */
@Configuration
public class MyBatisAutoConfiguration {

    @Bean
    public ConfigurationCustomizer configurationCustomizer() {
        return new MybatisPlusCustomizers();
    }

    /**
     * 分页插件及乐观锁插件
     */
    @Bean
    @ConditionalOnMissingBean
    public MybatisPlusInterceptor paginationInterceptor() {
        // The bean is skipped when another MybatisPlusInterceptor exists. With overflow off, a
        // page number past the last page is not wrapped back to the first page.
        PaginationInnerInterceptor paginationInterceptor = new PaginationInnerInterceptor();

        paginationInterceptor.setOverflow(false);

        //单页最大500条
        paginationInterceptor.setMaxLimit(500L);

        //分页插件后加入乐观锁
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(paginationInterceptor);
        interceptor.addInnerInterceptor(new OptimisticLockerInnerInterceptor());
        return interceptor;
    }

    /**
     * MybatisPlus配置类
     */
    static class MybatisPlusCustomizers implements ConfigurationCustomizer {

        @Override
        public void customize(MybatisConfiguration configuration) {
            // Null parameters without an explicit jdbcType are bound as JdbcType.NULL instead of
            // MyBatis's default OTHER, which some JDBC drivers reject.
            configuration.setJdbcTypeForNull(JdbcType.NULL);
        }
    }
}
