/*
 * Callback contract for the upload progress values that GroovyUploadUtils broadcasts to every bean
 * of this type.
 */
package com.torrorex.galaxis.groovy.upload;

public interface GroovyUploadProgress {
    /***
     * 上传进度显示回调
     * @param progress
     */
    void uploadProgress(int progress);
}
