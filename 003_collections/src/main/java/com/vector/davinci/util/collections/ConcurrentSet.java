package com.vector.davinci.util.collections;

import java.util.Set;

/**
 * Marker interface to indicate that this set is a concurrent set.
 *
 * @param <E> The type of the Set elements
 */
public interface ConcurrentSet<E> extends Set<E> {
}
