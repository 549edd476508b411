/*
 * Wraps one shared Jackson ObjectMapper for writing JSON, reading it and turning beans into maps,
 * plus stream helpers over lists and arrays and a dash-free random UUID. Checked Jackson
 * exceptions pass through the JSON methods unwrapped by @SneakyThrows, so callers see the original
 * exception type without declaring it.
 */
package com.torrorex.galaxis;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

/**
 * JSON (Jackson) and small collection helpers shared by the parts.
 */
public class YvanUtil {

    /**
     * Package-visible so JsonWapper reads with the same settings; unknown properties in the input
     * are ignored, and beans with no properties are written as {} instead of failing.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    @SneakyThrows
    public static String toJson(Object value) {
        return MAPPER.writeValueAsString(value);
    }

    @SneakyThrows
    public static String toJsonPretty(Object value) {
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }

    @SneakyThrows
    public static <T> T jsonToObj(String json, Class<T> clazz) {
        return MAPPER.readValue(json, clazz);
    }

    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        return list.stream().filter(predicate).collect(Collectors.toList());
    }

    public static <T, R> List<R> map(T[] array, Function<T, R> function) {
        return Stream.of(array).map(function).collect(Collectors.toList());
    }

    /**
     * The first element that matches, or null.
     */
    public static <T> T find(T[] array, Predicate<T> predicate) {
        return Stream.of(array).filter(predicate).findFirst().orElse(null);
    }

    public static String createUUID() {
        // A random 32-character hex string: the 36-character UUID text without its four dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static Map<String, Object> entityToMap(Object entity) {
        // The map is built from what the mapper would serialize, so keys follow Jackson's property
        // rules rather than the raw field list.
        return MAPPER.convertValue(entity, Map.class);
    }
}
