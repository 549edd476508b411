/*
 * Registers one ValidationUtils as a Spring bean, so its Bean Validation factory is built once and
 * shared by injection.
 */
package com.torrorex.galaxis.validate.config;

import com.torrorex.galaxis.validate.ValidationUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Java验证配置
 */
@Configuration
public class YvanValidateConfig {


    /**
     * 初始注入验证器
     */
    @Bean
    public ValidationUtils validationUtils(){
        return new ValidationUtils();
    }

}
