/*
 * Wraps a map so entries can be added through chained put calls. getMap returns the wrapped map
 * itself, cast unchecked to the caller's key and value types.
 */
package com.torrorex.galaxis;

import com.google.common.collect.Maps;

import java.util.Map;

public class MapBuilder {

    private final Map<Object, Object> innerMap;

    public MapBuilder(Map<Object, Object> innerMap) {
        this.innerMap = innerMap;
    }

    public static MapBuilder newLinkedHashMap() {
        return new MapBuilder(Maps.newLinkedHashMap());
    }

    public MapBuilder put(Object key, Object value) {
        innerMap.put(key, value);
        return this;
    }

    public <K, V> Map<K, V> getMap() {
        return (Map<K, V>) innerMap;
    }
}
