package com.vector.davinci.util.collections;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

@Deprecated
public final class SingletonSetMultimap {
    private SingletonSetMultimap() {
    }

    /**
     * Return a SetMultimap with exactly one key mapped to exactly one value.
     */
    @Deprecated
    public static <K, V> SetMultimap<K, V> of(K key, V value) {
        // The result is immutable, so put and remove calls throw UnsupportedOperationException.
        return ImmutableSetMultimap.of(key, value);
    }
}
