/*
 * Keeps map values through weak references, so a collected value reads as null while its key may
 * remain. The subclass supplies the backing map (getMap) and builds each reference
 * (createWeakValue). get, put, remove, size, containsKey and clear each run under mapLock, and
 * putIfAbsent holds the lock across its get and put. The key, value and entry views read the
 * backing map without the lock; getLock lets callers hold it while iterating. Each reference
 * registers with one shared FinalizableReferenceQueue, and the WeakValueBase subclass decides what
 * happens after collection.
 */
package com.vector.davinci.util.collections;

import com.google.common.base.FinalizableReferenceQueue;
import com.google.common.base.FinalizableWeakReference;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.ThreadSafe;

/**
 * An abstract map implementation maintaining weak references to its values.
 *
 */
@ThreadSafe
public abstract class AbstractWeakMap<K, V, WEAKVAL extends AbstractWeakMap.WeakValueBase<K, V>>
        extends AbstractMap<K, V> implements Map<K, V> {

    /**
     * Queue for the finalizable weak references to the values.
     */
    private static final FinalizableReferenceQueue refQueue = FinalizableReferenceQueueProvider.getQueue();

    /**
     * This lock guards access to the wrapped map.
     **/
    private final ReentrantLock mapLock = new ReentrantLock();

    /**
     * The map behind every operation here; this class's map methods reach it only under mapLock.
     */
    protected abstract Map<K, WEAKVAL> getMap();

    @Override
    public V get(final Object key) {
        WeakReference<V> reference;

        mapLock.lock();
        try {
            reference = getMap().get(key);
        } finally {
            mapLock.unlock();
        }

        // Null covers both a missing key and a value already collected; the lock is already
        // released before dereferencing.
        if (reference == null) {
            return null;
        } else {
            return reference.get();
        }
    }

    @Override
    public int size() {
        mapLock.lock();
        try {
            return getMap().size();
        } finally {
            mapLock.unlock();
        }
    }

    public ReentrantLock getLock() {
        return mapLock;
    }

    @Override
    public boolean containsKey(final Object key) {
        mapLock.lock();
        try {
            return getMap().containsKey(key);
        } finally {
            mapLock.unlock();
        }
    }

    @Override
    public V put(final K key, final V value) {
        // Built outside the lock, so the locked section covers only the backing map.
        final WEAKVAL valueRef = createWeakValue(key, value);
        final WEAKVAL oldValRef;

        mapLock.lock();
        try {
            Map<K, WEAKVAL> m = getMap();
            oldValRef = m.get(key);
            m.put(key, valueRef);
        } finally {
            mapLock.unlock();
        }

        // The previous value is returned only if still reachable; a collected one yields null, as
        // if absent.
        return (oldValRef != null) ? oldValRef.get() : null;
    }

    /**
     * Holds the lock across the check and the insert so no other thread inserts in between; the
     * nested get and put lock again, which the ReentrantLock permits. A key whose value was
     * collected counts as absent and is overwritten.
     */
    @Override
    public V putIfAbsent(K key, V value) {
        mapLock.lock();
        V v;
        try {
            v = get(key);
            if (v == null) {
                v = put(key, value);
            }
        } finally {
            mapLock.unlock();
        }
        return v;
    }

    /**
     * Called by put outside mapLock; the result registers with the shared queue through
     * WeakValueBase.
     */
    protected abstract WEAKVAL createWeakValue(K key, V value);

    @Override
    public void putAll(final Map<? extends K, ? extends V> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V remove(final Object key) {
        final WEAKVAL remove;

        mapLock.lock();
        try {
            remove = getMap().remove(key);
        } finally {
            mapLock.unlock();
        }

        return (remove != null) ? remove.get() : null;
    }

    @Override
    public void clear() {
        mapLock.lock();
        try {
            getMap().clear();
        } finally {
            mapLock.unlock();

        }
    }

    @Override
    public boolean containsValue(final Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * size counts backing entries, including those with collected values, so it can exceed what
     * the iterator returns.
     */
    private final class ValueCollection extends AbstractCollection<V> {
        @Override
        public Iterator<V> iterator() {
            return new ValueCollectionIterator();
        }

        @Override
        public int size() {
            return getMap().size();
        }

        @Override
        public boolean contains(final Object v) {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * nextValue is a strong reference, so a prefetched value cannot be collected before next
     * returns it; entries whose values are gone are skipped.
     */
    private final class ValueCollectionIterator implements Iterator<V> {
        private final Iterator<Map.Entry<K, WEAKVAL>> i = getMap().entrySet().iterator();

        private V nextValue;

        private ValueCollectionIterator() {
            prefetchNextElement();
        }

        @Override
        public boolean hasNext() {
            return nextValue != null;
        }

        /**
         * Advances to the next value that has not been garbage collected yet.
         */
        private void prefetchNextElement() {
            while(true) {
                if (!i.hasNext()) {
                    nextValue = null;
                    break;
                }
                WEAKVAL weakValue = i.next().getValue();
                V value = weakValue.get();
                if (value != null) {
                   nextValue = value;
                   break;
                }
            }
        }

        @Override
        public V next() {
            V value = nextValue;
            if (value == null) {
                throw new NoSuchElementException();
            }
            prefetchNextElement();
            return value;
        }


        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    protected abstract static class WeakValueBase<K, V> extends FinalizableWeakReference<V> {
        WeakValueBase(final V value) {
            super(value, refQueue);
        }
    }

    /**
     * Entries are not filtered: each Entry dereferences its weak value on every getValue, so an
     * entry seen alive can later report null.
     */
    @Override
    public Set<java.util.Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {

            @Override
            public Iterator<java.util.Map.Entry<K, V>> iterator() {
                return new Iterator<Map.Entry<K, V>>() {

                    private final Iterator<Map.Entry<K, WEAKVAL>> i = getMap().entrySet().iterator();

                    private Entry nextValue;

                    // Fetches one entry ahead and caches it until next clears the cache.
                    @Override
                    public boolean hasNext() {
                        if (nextValue != null) {
                            return true;
                        }

                        if (i.hasNext()) {
                            nextValue = new Entry(i.next());
                        }

                        return nextValue != null;
                    }

                    @Override
                    public java.util.Map.Entry<K, V> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }

                        Entry result = nextValue;
                        nextValue = null;
                        return result;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }

                };
            }

            @Override
            public int size() {
                return getMap().size();
            }

        };
    }

    private final class Entry implements Map.Entry<K, V> {
        private final Map.Entry<K, WEAKVAL> e;

        Entry(final Map.Entry<K, WEAKVAL> e) {
            this.e = e;
        }

        @Override
        public K getKey() {
            return e.getKey();
        }

        @Override
        public V getValue() {
            WEAKVAL value = e.getValue();
            if (value != null) {
                return value.get();
            }
            return null;
        }

        @Override
        public V setValue(final V value) {
            throw new UnsupportedOperationException();
        }

        /**
         * Equality and hash use the value dereferenced at call time, so both can change once the
         * value is collected.
         */
        @Override
        public boolean equals(final Object o) {
            return o instanceof Map.Entry && Objects.equals(getKey(), ((Map.Entry<?, ?>) o).getKey())
                    && Objects.equals(getValue(), ((Map.Entry<?, ?>) o).getValue());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
        }

    }

    /**
     * Keys come straight from the backing map, including those whose values were collected; size
     * counts all backing entries.
     */
    @Override
    public Set<K> keySet() {
        return new AbstractSet<K>() {

            @Override
            public Iterator<K> iterator() {
                return new Iterator<K>() {

                    private final Iterator<Map.Entry<K, WEAKVAL>> i = getMap().entrySet().iterator();

                    private K nextValue;

                    // Caches one key ahead; next returns it and clears the cache.
                    @Override
                    public boolean hasNext() {
                        if (nextValue != null) {
                            return true;
                        }

                        if (i.hasNext()) {
                            Map.Entry<K, WEAKVAL> entry = i.next();
                            nextValue = entry.getKey();
                        }

                        return nextValue != null;
                    }

                    @Override
                    public K next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }

                        K result = nextValue;
                        nextValue = null;
                        return result;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }

                };
            }

            @Override
            public int size() {
                return getMap().size();
            }

        };
    }

    @Override
    public Collection<V> values() {
        return new ValueCollection();
    }

}
