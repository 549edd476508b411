/*
 * Turns mixed path arguments into one slash-separated path that starts with a slash, and reads a
 * text file or a Spring resource as a single UTF-8 string. normalizePath strips a leading file:
 * prefix from each piece through normalizeSimple and joins the pieces. It resolves a leading dot
 * against the working directory through getAbsolutePath, then collapses the dot segments.
 */
package com.torrorex.galaxis;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

@Slf4j
public class FileUtilExt {


    /**
     * Backslashes become slashes, and doubled slashes and /./ are dropped, so normalizePath can
     * split the result on slashes.
     */
    private static String getAbsolutePath(File file) {
        String filePath = file.getAbsolutePath();
        return filePath.replace("\\", "/").replace("//", "/").replace("/./", "/");
    }

    private static String normalizeSimple(String path) {
        if (Strings.isNullOrEmpty(path)) {
            return path;
        }

        // The upper-case comparison makes FILE:, File: and file: all match.
        if (path.toUpperCase().startsWith("FILE:")) {
            // need to remove the prefix
            path = path.substring("file:".length());
        }
        return path;
    }

    /**
     * Arguments other than String, List, String[] or Object[] are skipped. Example: ("file:a/b",
     * "../c") joins to a/b/../c, then the loop below removes .. together with b, giving /a/c. With
     * no arguments the result is an empty string.
     */
    public static String normalizePath(Object... paths) {
        if (paths.length == 0) {
            return "";
        }
        List<String> fs = Lists.newArrayList();
        for (Object obj : paths) {
            if (obj instanceof String) {
                fs.add(normalizeSimple((String) obj));
            } else if (obj instanceof List) {
                for (Object v : (List<?>) obj) {
                    fs.add(normalizeSimple(Conv.NS(v)));
                }
            } else if (obj instanceof String[]) {
                for (String v : ((String[]) obj)) {
                    fs.add(normalizeSimple(v));
                }
            } else if (obj instanceof Object[]) {
                for (Object v : ((Object[]) obj)) {
                    fs.add(normalizeSimple(Conv.NS(v)));
                }
            }
        }

        String path = Joiner.on("/").join(fs);

        List<String> vs = Splitter.on('/').omitEmptyStrings().splitToList(path.replace("\\", "/"));
        String ret = Joiner.on("/").join(vs);
        // A path starting with a dot is made absolute first, so a leading .. has a real parent to
        // remove.
        if (ret.startsWith(".")) {
            File file = new File(ret);
            ret = getAbsolutePath(file);
        }
        List<String> vss = new ArrayList<>(Splitter.on("/").splitToList(ret));
        boolean found = true;
        // Each pass removes one segment and restarts the scan, because removing from the list
        // shifts the indexes after it.
        while (found) {
            found = false;
            for (int i = 0; i < vss.size(); i++) {
                if (".".equals(vss.get(i))) {
                    vss.remove(i);
                    found = true;
                    break;
                }

                if ("..".equals(vss.get(i))) {
                    vss.remove(i);
                    // a ".." at the start has nothing above it to remove
                    if (i > 0) {
                        vss.remove(i - 1);
                    }
                    found = true;
                    break;
                }
            }
        }

        return "/" + Joiner.on("/").join(YvanUtil.filter(vss, v -> !Strings.isNullOrEmpty(v)));
    }

    @SneakyThrows
    public static String readContent(File file) {
        // A missing file yields an empty string. Read errors are rethrown unchecked through
        // SneakyThrows.
        if (!file.exists()) return "";
        try (InputStream is = new FileInputStream(file)) {
            // Joining the lines with \n turns every line ending into \n and drops a trailing
            // newline.
            final List<String> lines = IOUtils.readLines(is, StandardCharsets.UTF_8);
            return Joiner.on("\n").join(lines);
        }
    }

    public static String readContent(Resource resource) throws IOException {
        try (InputStream is = resource.getInputStream()) {
            final List<String> lines = IOUtils.readLines(is, StandardCharsets.UTF_8);
            return Joiner.on("\n").join(lines);
        }
    }

    public static final FileUtilExt Instance = new FileUtilExt();


}
