/*
 * Three string getters; implementing beans decide every value returned.
 */
package com.torrorex.galaxis.groovy;

/**
 * 上传相关的安全配置: token 头及密钥
 */
public interface UploadSecurityService {
    String getTokenHeader();

    String getTokenHead();

    String getSecretKey();
}
