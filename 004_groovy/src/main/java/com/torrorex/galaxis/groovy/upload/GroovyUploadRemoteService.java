/*
 * Contract for a remote storage provider; GroovyUploadUtils hands each upload to the first bean of
 * this type and returns its result string.
 */
package com.torrorex.galaxis.groovy.upload;

import java.io.InputStream;

public interface GroovyUploadRemoteService {

    /**文件上传，带上传总数和当前序号*/
    String uploadFile(byte[] PFileByteData, String PFileName, long PFileSize, int uploadCount, int index);


    /**文件上传*/
    String uploadFile(byte[] PFileByteData, String PFileName, long PFileSize);

    /**分段上传文件*/
    String segmentUploadFile(InputStream inputStream, String fileName, long fileSize);
}
