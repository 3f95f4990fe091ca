/*
 * Deprecated, thread-unsafe set that forwards its constructors to CompactHashSet and adds
 * toClosedHashSet, a collector that builds a ClosedHashSet and reports itself as unordered.
 */
package com.vector.davinci.util.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Collector;

import javax.annotation.concurrent.NotThreadSafe;

@Deprecated
@NotThreadSafe
public final class ClosedHashSet<E> extends CompactHashSet<E> implements Serializable {
    private static final long serialVersionUID = 1L;

    public ClosedHashSet() {
    }

    public ClosedHashSet(final int expectedSize) {
        super(expectedSize);
    }

    public ClosedHashSet(final Collection<? extends E> c) {
        super(c);
    }

    /**
     * Each collection starts from the no-argument constructor; partial sets are merged with
     * addAll.
     */
    public static <E> Collector<E, ClosedHashSet<E>, ClosedHashSet<E>> toClosedHashSet() {
        return new AbstractClosedHashSet.SetCollector<>(ClosedHashSet::new, false);
    }

}
