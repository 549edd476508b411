/*
 * Tests three things. First, the local /upload/file endpoint, which refuses requests without a
 * valid token and stores exactly one new file under a hashed name. Second, the rules
 * UploadUtils.getToken applies to the token cookie. Third, the mobile upload code's life from
 * issue through scan, upload and file list, plus its error answers.
 */
package com.torrorex.galaxis;

import static org.assertj.core.api.Assertions.assertThat;

import com.torrorex.galaxis.groovy.utils.UploadUtils;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class UploadTest extends AppTestBase {
    /**
     * The exact msg of a 401 answer, compared unchanged.
     */
    private static final String UNAUTHORIZED = "未认证，请检查UploadLoginService是否正常，或登陆后重试";

    @Test
    void fileUploadStoresTheFileForAValidTokenOnly() {
        HttpResponse<String> denied = multipart("/upload/file", Map.of("file", "x".getBytes()));
        assertThat(denied.statusCode()).isEqualTo(401);
        assertThat(json(denied)).containsEntry("success", false).containsEntry("msg", UNAUTHORIZED);

        // Snapshots of the files folder taken before and after; their difference is the single
        // file this upload wrote.
        Set<String> before = names();
        HttpResponse<String> stored = multipart("/upload/file", Map.of("file", "hello file".getBytes()), "Cookie", cookie(token(SECRET, 60000)));
        assertThat(stored.statusCode()).isEqualTo(200);
        Set<String> added = names();
        added.removeAll(before);
        // The new name is 32 lower-case hex digits plus .txt, and it is served under /files/.
        assertThat(added).hasSize(1).allMatch(name -> name.matches("[0-9a-f]{32}\\.txt"));
        String url = "/files/" + added.iterator().next();
        assertThat(json(stored)).containsEntry("success", true).containsEntry("data", url);
        assertThat(get(url).body()).isEqualTo("hello file");
    }

    private static Set<String> names() {
        // File.list returns null when the folder does not exist yet, which counts as no files.
        String[] names = ROOT.resolve("files").toFile().list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    @Test
    void tokenNeedsThePrefixTheSignatureAndTime() {
        // getToken reads the request bound to the current thread, so a mock request is bound here.
        // The finally block unbinds it so later tests see no request.
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            String valid = token(SECRET, 60000);
            // With no cookie the result is null.
            assertThat(UploadUtils.getToken()).isNull();
            request.setCookies(new Cookie("token", valid));
            // A correctly signed token without the Bearer: prefix is still refused.
            assertThat(UploadUtils.getToken()).isNull();
            // A token signed with another secret is refused.
            request.setCookies(new Cookie("token", "Bearer:" + token("another-secret-of-24-bytes-or-more", 60000)));
            assertThat(UploadUtils.getToken()).isNull();
            // A lifetime of -1000 ms makes the token already expired, so it is refused.
            request.setCookies(new Cookie("token", "Bearer:" + token(SECRET, -1000)));
            assertThat(UploadUtils.getToken()).isNull();
            request.setCookies(new Cookie("token", "Bearer:" + valid));
            // For an accepted token, the value comes back without the Bearer: prefix.
            assertThat(UploadUtils.getToken()).isEqualTo(valid);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void mobileUploadFromCodeToFileList() {
        assertThat(get("/upload/mobile?action=getCode").statusCode()).isEqualTo(401);
        Map<String, Object> issued = json(get("/upload/mobile?action=getCode", "Cookie", cookie(token(SECRET, 60000))));
        assertThat(issued).containsEntry("success", true);
        String code = (String) issued.get("data");

        // The first scan answers an HTML page that contains the code. A second scan of the same
        // code answers a JSON message instead.
        assertThat(get("/upload/mobile?action=scan&code=" + code).body()).contains("<title>扫码上传图片</title>", "?code=" + code);
        assertThat(json(get("/upload/mobile?action=scan&code=" + code))).containsEntry("msg", "二维码已失效");

        Map<String, Object> uploaded = json(multipart("/upload/mobile?code=" + code, Map.of("file", "from phone".getBytes())));
        assertThat(uploaded).containsEntry("success", true);
        String url = (String) uploaded.get("data");
        assertThat(get(url).body()).isEqualTo("from phone");

        // scanList holds the code_used marker followed by the uploaded URL. fileList holds only
        // the URL.
        Map<String, Object> lists = (Map<String, Object>) json(get("/upload/mobile?action=getFileList&code=" + code)).get("data");
        assertThat((List<Object>) lists.get("scanList")).containsExactly("code_used", url);
        assertThat((List<Object>) lists.get("fileList")).containsExactly(url);

        // An empty code, a code that was never issued and an unknown action each get their own
        // message.
        assertThat(json(get("/upload/mobile?action=scan&code="))).containsEntry("msg", "二维码错误");
        assertThat(json(get("/upload/mobile?action=scan&code=never-issued"))).containsEntry("msg", "二维码已过期");
        assertThat(json(get("/upload/mobile?action=other"))).containsEntry("msg", "未知的action");
    }
}
