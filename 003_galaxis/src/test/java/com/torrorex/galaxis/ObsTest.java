/*
 * Tests storage in the OBS bucket through four routes: the token-guarded /upload/obs endpoint, the
 * huawei upload, preview and download controller, a segmented upload, and a multipart post to a
 * Groovy script. The @BeforeAll hook registers that script once before any test calls it. Two
 * tests take a snapshot of the multipart temporary files before a request and compare it with one
 * taken after. This shows that handling the request left none behind.
 */
package com.torrorex.galaxis;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Needs the OBS stand-in of stubs/obs running.
 */
class ObsTest extends AppTestBase {

    /**
     * Read only for its TEMPDIR attribute, the second folder where part files may land.
     */
    @Autowired
    ServletContext servletContext;

    /**
     * The temporary files of multipart parts held on disk, in the JVM's and the servlet context's
     * temporary folders.
     */
    @SneakyThrows
    private Set<Path> partFiles() {
        // Collects every entry whose name starts with upload_ from both folders. Comparing two
        // such sets before and after a request catches part files that were added and not removed.
        Set<Path> files = new HashSet<>();
        for (File folder : new File[]{new File(System.getProperty("java.io.tmpdir")), (File) servletContext.getAttribute(ServletContext.TEMPDIR)}) {
            // The directory stream is closed by try-with-resources, so repeated snapshots hold no
            // open handles.
            try (Stream<Path> list = Files.list(folder.toPath())) {
                list.filter(path -> path.getFileName().toString().startsWith("upload_")).forEach(files::add);
            }
        }
        return files;
    }

    @BeforeAll
    static void scripts() {
        // The script's form method returns the map it is given, so the response shows exactly what
        // the framework passed in. The segments method reads a local file and hands its stream,
        // name and length to GroovyUploadUtils.segmentUploadFile. Callers pass only the path, so
        // the utils argument is filled from the context.
        script("o/Files.groovy", "package o\n"
                + "import com.torrorex.galaxis.groovy.upload.GroovyUploadUtils\n"
                + "import org.springframework.beans.factory.annotation.Autowired\n"
                + "class Files {\n"
                + "  static Map form(Map form) { form }\n"
                + "  static String segments(String path, @Autowired GroovyUploadUtils utils) {\n"
                + "    def file = new File(path)\n"
                + "    file.withInputStream { utils.segmentUploadFile(it, file.name, file.length()) } }\n"
                + "}\n");
    }

    @Test
    void obsUploadStoresInTheBucketForAValidTokenOnly() {
        // The unauthorized attempt comes before the snapshot, so a rejected request is not part of
        // the comparison.
        assertThat(multipart("/upload/obs", Map.of("file", "x".getBytes())).statusCode()).isEqualTo(401);
        Set<Path> partFiles = partFiles();
        // 14 characters repeated 1000 times gives a 14000-byte body.
        String content = "to the bucket ".repeat(1000);
        Map<String, Object> stored = json(multipart("/upload/obs", Map.of("file", content.getBytes()), "Cookie", cookie(token(SECRET, 60000))));
        assertThat(stored).containsEntry("success", true);
        // The stored name is 32 lower-case hex digits plus the .txt extension.
        assertThat((String) stored.get("data")).matches("/huawei/file/preview/[0-9a-f]{32}\\.txt");
        assertThat(get((String) stored.get("data")).body()).isEqualTo(content);
        assertThat(partFiles()).isEqualTo(partFiles);
    }

    @Test
    void huaweiControllerUploadsPreviewsAndDownloads() {
        // No cookie is sent, and this controller still accepts the part named photo.
        Map<String, Object> answer = json(multipart("/huawei/file/upload", Map.of("photo", "a photo".getBytes())));
        assertThat(answer).containsEntry("success", true);
        Map<String, Object> data = (Map<String, Object>) answer.get("data");
        assertThat(data).containsEntry("origin_name", "photo.txt");
        String name = (String) data.get("mdm_server_name");

        // The preview is served inline as text/plain with no Content-Disposition header. The
        // download of the same name differs only by adding an attachment disposition.
        HttpResponse<String> preview = get("/huawei/file/preview/" + name);
        assertThat(preview.body()).isEqualTo("a photo");
        assertThat(preview.headers().firstValue("Content-Type").get()).startsWith("text/plain");
        assertThat(preview.headers().firstValue("Content-Disposition")).isEmpty();

        HttpResponse<String> download = get("/huawei/file/download/" + name);
        assertThat(download.body()).isEqualTo("a photo");
        assertThat(download.headers().firstValue("Content-Disposition")).contains("attachment");
    }

    @Test
    @SneakyThrows
    void segmentedUploadStoresAFileOfSeveralPartsWhole() {
        // 12 × 1024 × 1024 + 321 = 12,583,233 bytes, deliberately not a whole number of MiB. Seed
        // 7 keeps the bytes the same on every run.
        byte[] content = new byte[12 * 1024 * 1024 + 321];
        new Random(7).nextBytes(content);
        Path file = ROOT.resolve("segments.bin");
        Files.write(file, content);

        String url = post("/api/o/Files@segments", "{\"args\":[\"" + file + "\"]}").body();
        // Unlike the hashed names elsewhere, the segmented upload keeps the file's own name.
        assertThat(url).isEqualTo("/huawei/file/preview/segments.bin");
        assertThat(getBytes(url).body()).isEqualTo(content);
    }

    @Test
    void multipartPostGivesTheScriptFieldsAndStoredFiles() {
        // A LinkedHashMap keeps the parts in insertion order.
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("title", "report");
        parts.put("doc", "abc".getBytes());
        // The big part is 20000 bytes, next to the 3-byte doc part.
        parts.put("big", "b".repeat(20000).getBytes());
        Set<Path> partFiles = partFiles();
        Map<String, Object> form = json(multipart("/api/o/Files@form", parts));
        assertThat(partFiles()).isEqualTo(partFiles);

        // A plain field arrives as its string. Each file part becomes a map with fileMd5 and
        // fileUrl.
        assertThat(form).containsEntry("title", "report");
        Map<String, Object> doc = (Map<String, Object>) form.get("doc");
        assertThat(doc).containsEntry("fileMd5", "900150983cd24fb0d6963f7d28e17f72");
        // The name has 13 decimal digits, then 32 hex digits, then .txt.
        assertThat((String) doc.get("fileUrl")).matches("/huawei/file/preview/\\d{13}[0-9a-f]{32}\\.txt");
        assertThat(get((String) doc.get("fileUrl")).body()).isEqualTo("abc");
    }
}
