/*
 * Commons FileUpload progress listener that turns bytes read into a percentage and hands it to
 * GroovyUploadUtils, which passes it to each progress bean. The helper is fetched from the web
 * application context once, in the constructor, so each request needs its own listener. Updates
 * are throttled to changes in whole kilobytes.
 */
package com.torrorex.galaxis.groovy.upload;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.ProgressListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class GroovyUploadProgressListener implements ProgressListener {

    private static final Logger log = LoggerFactory.getLogger(GroovyUploadProgressListener.class);

    private GroovyUploadUtils groovyUploadUtils;

    /**
     * Last kilobyte count reported; bytes read are never negative, so the first update always
     * differs from -1.
     */
    private long kiloBytes = -1;

    public GroovyUploadProgressListener(HttpServletRequest request) {

        ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());

        if (applicationContext != null) {
            groovyUploadUtils = applicationContext.getBean(GroovyUploadUtils.class);
        }

    }

    @Override
    public void update(long PBytesRead, long PContentLength, int PItems) {

        // 读取的Kb
        long KBytes = PBytesRead / 1024;
        // KB数未变化时不重复回调
        if (kiloBytes == KBytes) {
            return;
        }

        kiloBytes = KBytes;

        // 已读取比例，上报时折半
        double read = KBytes / (PContentLength / 1024.00D);

        // With 512000 of 1024000 bytes read, KBytes is 500, read is 0.5 and 25 is reported; an
        // unknown (-1) or zero length reports nothing.
        if (groovyUploadUtils != null && PContentLength > 0) {
            groovyUploadUtils.updateProgress((int) (read * 100 / 2));
        }
    }
}
