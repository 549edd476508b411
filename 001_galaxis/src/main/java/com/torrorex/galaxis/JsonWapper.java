/*
 * Holds a parsed JSON tree, either read from a stream by the shared Jackson mapper or taken from a
 * given map, and reads values at a key path as text, ints, maps or typed objects. Every reader
 * goes through get, which walks nested maps and yields null once a step is not a map or a key is
 * missing.
 */
package com.torrorex.galaxis;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Parsed JSON, read by a path of keys: get("a", "b") is the value of key b in the object at key a.
 */
public class JsonWapper {

    private final Object root;

    public JsonWapper() {
        this(new LinkedHashMap<String, Object>());
    }

    @SneakyThrows
    public JsonWapper(InputStream is) {
        this.root = YvanUtil.MAPPER.readValue(is, Object.class);
    }

    public JsonWapper(Map<String, Object> map) {
        this.root = map;
    }

    /**
     * The value at the path, or null where a key is missing.
     */
    public Object get(String... keys) {
        Object value = root;
        for (String key : keys) {
            if (!(value instanceof Map)) {
                // A list or scalar in the middle of the path ends the walk, so list elements
                // cannot be reached by key.
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public boolean contains(String... keys) {
        // The path without its last key names the parent, so at least one key is needed: with
        // none, copyOf is given length -1 and throws NegativeArraySizeException.
        String[] parent = Arrays.copyOf(keys, keys.length - 1);
        Object value = get(parent);
        return value instanceof Map && ((Map<?, ?>) value).containsKey(keys[keys.length - 1]);
    }

    public String asStr(String... keys) {
        Object value = get(keys);
        return value == null ? null : value.toString();
    }

    public int asInt(String... keys) {
        Object value = get(keys);
        // A missing value becomes "" through Conv.NS, so parseInt throws NumberFormatException; a
        // Double such as 2.7 is cut to 2.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(Conv.NS(value).trim());
    }

    public Map<String, Object> asMap(String... keys) {
        Object value = get(keys);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public <T> T asObject(Class<T> clazz, String... keys) {
        Object value = get(keys);
        return value == null ? null : YvanUtil.MAPPER.convertValue(value, clazz);
    }
}
