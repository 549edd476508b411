/*
 * Reads a JWT from a request cookie, using settings from the Spring-managed upload security
 * service, and hands out the upload RedisTemplate from the upload Redis service. Both public
 * methods look their bean up through getService, which turns any lookup failure into null. Each
 * public method therefore returns null instead of throwing when its bean is absent.
 */
package com.torrorex.galaxis.groovy.utils;

import com.torrorex.galaxis.StringUtils;
import com.torrorex.galaxis.groovy.GroovySpringContextHelper;
import com.torrorex.galaxis.groovy.UploadRedisService;
import com.torrorex.galaxis.groovy.UploadSecurityService;
import com.torrorex.galaxis.groovy.upload.HttpUtilExt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class UploadUtils {

    private final static Logger LOGGER = LoggerFactory.getLogger(UploadUtils.class);

    /**
     * Exceptions from the context lookup are swallowed here, so every caller must check the result
     * for null.
     */
    private static <T> T getService(Class<T> clazz){
        T t = null;
        try{
            t = GroovySpringContextHelper.getBean(clazz) ;
        } catch(Exception e) {
            t = null;
        }
        return t;
    }

    /**
     * 获取请求cookie中的token，校验通过才返回
     */
    public static String getToken(){

        String ret = null;

        UploadSecurityService securityService = UploadUtils.getService(UploadSecurityService.class);
        if(securityService != null) {
            String tokenHeader = securityService.getTokenHeader();
            String tokenHead = securityService.getTokenHead();
            String secretKey = securityService.getSecretKey();//密钥

            LOGGER.info("tokenHeader:{}",tokenHeader);
            LOGGER.info("tokenHead:{}",tokenHead);

            // Both settings are required: tokenHeader names the cookie, and tokenHead is the
            // prefix stripped from the cookie's value.
            if(StringUtils.isNotBlank(tokenHeader) && StringUtils.isNotBlank(tokenHead)) {
                try{
                    String tokenCookieValue = HttpUtilExt.getCookieValue(tokenHeader) ;
                    LOGGER.info("tokenCookieValue:{}",tokenCookieValue);
                    if(tokenCookieValue == null) {
                        return null;
                    }

                    if(!tokenCookieValue.startsWith(tokenHead) ) {
                        return null;
                    }

                    // For example, with tokenHead "Bearer ", a cookie value of "Bearer
                    // abc.def.ghi" leaves the token "abc.def.ghi".
                    String token = tokenCookieValue.substring(tokenHead.length());
                    LOGGER.info("token:{}",token);

                    boolean result = JwtTokenUtil.validateToken(secretKey,token);
                    if(!result) {
                        return null;
                    }

                    ret = token;
                } catch(Exception e) {
                    ret = null;
                }
            }
        }

        return ret;
    }

    /**
     * 获取上传功能使用的RedisTemplate
     */
    public static RedisTemplate getRedisTemplate() {
        RedisTemplate ret = null;
        UploadRedisService redisService = getService(UploadRedisService.class);
        if(redisService != null){
            ret = redisService.getRedisTemplate() ;
        }
        return ret;
    }

}
