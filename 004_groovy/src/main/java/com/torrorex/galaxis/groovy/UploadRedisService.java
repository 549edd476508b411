/*
 * Single accessor returning the RedisTemplate an implementation supplies for uploads.
 */
package com.torrorex.galaxis.groovy;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 使用yvan框架内置的上传,如果没有提供bject,取这个 RedisTemplate
 */
public interface UploadRedisService {
    RedisTemplate getRedisTemplate();
}
