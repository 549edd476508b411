/*
 * Spring-managed hub that collects every GroovyUploadRemoteService and GroovyUploadProgress bean,
 * then routes uploads to a provider and progress values to listeners. Spring calls
 * setApplicationContext before afterPropertiesSet, so the static context is set when the maps are
 * filled. The maps are null before initialisation and after destroy, so the upload and progress
 * methods may only run in between.
 */
package com.torrorex.galaxis.groovy.upload;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class GroovyUploadUtils implements ApplicationContextAware, InitializingBean, DisposableBean {

    /**
     * Static, so the context set on one instance is shared by all instances of this class.
     */
    private static ApplicationContext applicationContext;

    // 上传进度对象对列
    private volatile Map<String, GroovyUploadProgress> uploadProgressMap;

    // GroovyUpload远程上传服务
    private volatile Map<String, GroovyUploadRemoteService> uploadRemoteServiceMap;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        GroovyUploadUtils.applicationContext = applicationContext;
    }

    @Override
    public void destroy() throws Exception {
        if (uploadRemoteServiceMap != null) {
            uploadRemoteServiceMap = null;
        }

        if (uploadProgressMap != null) {
            uploadProgressMap = null;
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Each map is keyed by bean name and holds every bean of that type; it is empty when none
        // are defined.
        uploadRemoteServiceMap = applicationContext.getBeansOfType(GroovyUploadRemoteService.class);

        uploadProgressMap = applicationContext.getBeansOfType(GroovyUploadProgress.class);
    }

    /***
     * 上传进度display
     * @param progress
     */
    public void updateProgress(int progress){
        // Sends the same value to each registered progress bean; with none registered the call
        // does nothing.
        for (Map.Entry<String, GroovyUploadProgress> entry : uploadProgressMap.entrySet()) {
            GroovyUploadProgress uploadProgressService = entry.getValue();
            uploadProgressService.uploadProgress(progress);
        }
    }

    /***
     * 服务商文件上传
     * @param fileData 字节文件
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @param uploadSize 要上传的总个数
     * @param index 上传第几个了
     * @return 上传后的文件地址
     */
    public String uploadFile(byte[] fileData, String fileName,long fileSize,int uploadSize,int index){
        Iterator<Map.Entry<String, GroovyUploadRemoteService>> iterator = this.uploadRemoteServiceMap.entrySet().iterator();
        // Only the first provider in the map's iteration order is used; with no provider the
        // result is an empty string.
        if(iterator.hasNext()) {
            GroovyUploadRemoteService uploadRemoteService = iterator.next().getValue();
            return uploadRemoteService.uploadFile(fileData, fileName, fileSize,uploadSize,index);
        }
        return "";
    }

    /**
     * 分段上传文件
     * @param inputStream 文件流
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @return
     */
    public String segmentUploadFile(InputStream inputStream, String fileName,long fileSize){
        Iterator<Map.Entry<String, GroovyUploadRemoteService>> iterator = this.uploadRemoteServiceMap.entrySet().iterator();
        // Picks the provider the same way as uploadFile and passes the stream on as given.
        if(iterator.hasNext()) {
            GroovyUploadRemoteService uploadRemoteService = iterator.next().getValue();
            return uploadRemoteService.segmentUploadFile(inputStream, fileName,fileSize);
        }
        return "";
    }
}
