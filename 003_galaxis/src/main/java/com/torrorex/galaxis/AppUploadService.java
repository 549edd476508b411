/*
 * A Spring component that serves the UploadSecurityService and UploadRedisService interfaces: the
 * token header, token head and secret key come from the app.upload properties, and the Redis
 * template is the injected Object-keyed one. The three @Value placeholders have no defaults, so
 * this bean cannot be created when one of the properties is missing.
 */
package com.torrorex.galaxis;

import com.torrorex.galaxis.groovy.UploadRedisService;
import com.torrorex.galaxis.groovy.UploadSecurityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * The program's upload token settings and the RedisTemplate of the mobile upload.
 */
@Component
public class AppUploadService implements UploadSecurityService, UploadRedisService {

    @Value("${app.upload.token-header}")
    private String tokenHeader;

    @Value("${app.upload.token-head}")
    private String tokenHead;

    @Value("${app.upload.secret-key}")
    private String secretKey;

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Override
    public String getTokenHeader() {
        return tokenHeader;
    }

    @Override
    public String getTokenHead() {
        return tokenHead;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }
}
