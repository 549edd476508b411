/*
 * Runs the phone upload flow with the upload type set to OBS. A signed token cookie gets a code,
 * the code is scanned, and a multipart post carrying only that code stores the file. The returned
 * preview URL must serve the same bytes back from the bucket.
 */
package com.torrorex.galaxis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * The mobile upload with upload-type obs; needs the OBS stand-in of stubs/obs running.
 */
@TestPropertySource(properties = "wotu.mobile-upload.upload-type=obs")
class MobileObsUploadTest extends AppTestBase {

    @Test
    void mobileUploadStoresInTheBucket() {
        String code = (String) json(get("/upload/mobile?action=getCode", "Cookie", cookie(token(SECRET, 60000)))).get("data");
        get("/upload/mobile?action=scan&code=" + code);
        Map<String, Object> uploaded = json(multipart("/upload/mobile?code=" + code, Map.of("file", "phone to bucket".getBytes())));
        assertThat(uploaded).containsEntry("success", true);
        assertThat((String) uploaded.get("data")).startsWith("/huawei/file/preview/");
        assertThat(get((String) uploaded.get("data")).body()).isEqualTo("phone to bucket");
    }
}
