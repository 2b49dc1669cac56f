/*
 * Hands out plain HashMaps, with or without an initial capacity, behind a Map return type.
 */
package com.valneria.gpm.gem.base.utils;

import java.util.HashMap;
import java.util.Map;

public class CollectionCompat {
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> createMap(int capacity) {
        return new HashMap<K, V>(capacity);
    }
}
