/*
 * Base for end-to-end tests that starts AppApplication on a random port and points its script,
 * mapper, upload and static-resource settings at a temporary folder tree. The tree is built once,
 * when the class initializes, so it exists before @DynamicPropertySource hands its paths to
 * Spring. Helpers write scripts, build signed tokens and send GET, JSON POST and multipart
 * requests through one shared HttpClient. Subclasses write their scripts in @BeforeAll, before
 * they send any request.
 */
package com.torrorex.galaxis;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import lombok.SneakyThrows;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the program on a random port with its folders (scripts, mapper XML, files, public) in a
 * temporary directory, and talks to it over HTTP.
 */
@SpringBootTest(classes = AppApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTestBase {
    static final String SECRET = "galaxis-upload-token-secret-key";
    /**
     * Built during class initialization, ahead of the property suppliers below that read it.
     */
    static final Path ROOT = makeFolders();

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @LocalServerPort
    int port;

    @SneakyThrows
    private static Path makeFolders() {
        Path root = Files.createTempDirectory("galaxis");
        Files.createDirectories(root.resolve("scripts"));
        Files.createDirectories(root.resolve("public"));
        Files.createDirectories(root.resolve("mapper"));
        // Namespace t gives statement ids such as t.all and t.one; grid pastes ${where} and
        // ${order} into the SQL text, while #{...} values are bound as parameters.
        Files.writeString(root.resolve("mapper/t.xml"), mapper("t", ""
                + "<select id=\"all\" resultType=\"map\">select * from t_item order by id</select>"
                + "<select id=\"one\" resultType=\"map\">select * from t_item where id = #{id}</select>"
                + "<select id=\"grid\" resultType=\"map\">select id from t_item where 1=1 ${where} ${order}</select>"
                + "<insert id=\"ins\">insert into t_item(id, name) values (#{id}, #{name})</insert>"
                + "<update id=\"upd\">update t_item set name = #{name} where id = #{id}</update>"
                + "<delete id=\"del\">delete from t_item where id = #{id}</delete>"));
        // A namespace of its own, so a test can rewrite this one file and watch the next call pick
        // up the change.
        Files.writeString(root.resolve("mapper/hot.xml"), mapper("hot", "<select id=\"v\" resultType=\"map\">select 1 as v</select>"));
        return root;
    }

    static String mapper(String namespace, String statements) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" "
                + "\"http://mybatis.org/dtd/mybatis-3-mapper.dtd\"><mapper namespace=\"" + namespace + "\">" + statements + "</mapper>";
    }

    @DynamicPropertySource
    static void folders(DynamicPropertyRegistry registry) {
        registry.add("wotu.groovy.dev-src-location", () -> ROOT.resolve("scripts").toString());
        // The file: prefix makes the mapper XML load from the filesystem, so the files written
        // above are the ones found.
        registry.add("mybatis-plus.mapper-locations", () -> "file:" + ROOT.resolve("mapper") + "/*.xml");
        registry.add("wotu.file-upload.file-path", () -> ROOT.resolve("files").toString());
        registry.add("wotu.static-resource.routes[0].url", () -> "/files/**");
        registry.add("wotu.static-resource.routes[0].location", () -> ROOT.resolve("files").toString());
        registry.add("wotu.static-resource.routes[0].cache", () -> "true");
        registry.add("wotu.static-resource.routes[1].url", () -> "/public/**");
        registry.add("wotu.static-resource.routes[1].location", () -> ROOT.resolve("public").toString());
        registry.add("wotu.static-resource.routes[1].cache", () -> "false");
        registry.add("wotu.echo.ignore[0]", () -> "/public/quiet/**");
    }

    @SneakyThrows
    static void script(String name, String source) {
        // The name may hold folders, as in "d/Data.groovy", and they are created first.
        Path file = ROOT.resolve("scripts").resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, source);
    }

    /**
     * A token as the sign-in service issues it: HS256 over the Base64 text of the secret.
     */
    static String token(String secret, long validMillis) {
        // The signing key is the bytes of the Base64 text of the secret, not the raw secret;
        // Keys.hmacShaKeyFor needs at least 256 bits, so that text must be 32 bytes or longer. A
        // negative validMillis gives a token that has already expired.
        byte[] key = Base64.getEncoder().encodeToString(secret.getBytes()).getBytes();
        return Jwts.builder().setSubject("tester").setExpiration(new Date(System.currentTimeMillis() + validMillis))
                .signWith(Keys.hmacShaKeyFor(key), SignatureAlgorithm.HS256).compact();
    }

    static String cookie(String token) {
        return "token=Bearer:" + token;
    }

    HttpResponse<String> get(String path, String... headers) {
        return send(HttpRequest.newBuilder(uri(path)).GET(), headers);
    }

    HttpResponse<String> post(String path, String json, String... headers) {
        return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(json)), headers);
    }

    /**
     * A multipart/form-data POST: a String value is a field, a byte[] value a file named after its
     * part.
     */
    @SneakyThrows
    HttpResponse<String> multipart(String path, Map<String, Object> parts, String... headers) {
        // The boundary is fixed, so no part may contain its text.
        String boundary = "galaxis-test-boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\"";
            // A byte array is sent as is, any other value as its UTF-8 text; a null value throws
            // NullPointerException.
            byte[] content = part.getValue() instanceof byte[] ? (byte[]) part.getValue()
                    : part.getValue().toString().getBytes(StandardCharsets.UTF_8);
            if (part.getValue() instanceof byte[]) {
                // Only byte-array parts get a filename (key plus .txt) and a text/plain content
                // type.
                head += "; filename=\"" + part.getKey() + ".txt\"\r\nContent-Type: text/plain";
            }
            body.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(content);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter, ending in --, comes after the last part.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), headers);
    }

    @SneakyThrows
    HttpResponse<byte[]> getBytes(String path) {
        // The body stays binary so downloaded file bytes can be compared exactly; this helper
        // takes no extra headers.
        return CLIENT.send(HttpRequest.newBuilder(uri(path)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private URI uri(String path) {
        // Uses the port injected after the server starts, so it only works inside a running test.
        return URI.create("http://127.0.0.1:" + port + path);
    }

    @SneakyThrows
    private HttpResponse<String> send(HttpRequest.Builder builder, String... headers) {
        // headers takes name, value, name, value pairs and throws IllegalArgumentException on an
        // empty array, hence the guard.
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    static Map<String, Object> json(HttpResponse<String> response) {
        // Reads the body as a JSON object; small whole numbers come back as Integer, which
        // containsEntry checks such as ("sum", 5) rely on.
        return YvanUtil.jsonToObj(response.body(), Map.class);
    }
}
