package com.vector.davinci.util.collections;

import com.google.common.collect.ImmutableListMultimap;

/**
 * Kept only for existing callers. Guava's ImmutableListMultimap.of gives the same result.
 */
@Deprecated
public final class SingletonListMultimap {
    private SingletonListMultimap() {
    }

    /**
     * Return a ListMultimap with exactly one key mapped to exactly one value.
     */
    @Deprecated
    public static <K, V> ImmutableListMultimap<K, V> of(K key, V value) {
        return ImmutableListMultimap.of(key, value);
    }
}
