package com.vector.davinci.util.collections;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Keys and values are weakly referenced. An entry is removed once its value has been garbage
 * collected.
 * <p>
 * Note that trying to thread over entries of a WeakHashMap does not work, the behaviour is
 * non-deterministic.
 */
@ThreadSafe
public class WeakKeyValueHashMap<K, V>
        extends
        AbstractWeakMap<K, V, WeakKeyValueHashMap.WeakValue<K, V>>
        implements
        Map<K, V> {

    /**
     * A WeakHashMap drops an entry by itself once its key is collected.
     */
    private final WeakHashMap<K, WeakValue<K, V>> map;

    /**
     * @see WeakHashMap#WeakHashMap()
     */
    public WeakKeyValueHashMap() {
        map = new WeakHashMap<K, WeakKeyValueHashMap.WeakValue<K, V>>();
    }

    /**
     * @see WeakHashMap#WeakHashMap(int)
     */
    public WeakKeyValueHashMap(final int initialSize) {
        map = new WeakHashMap<K, WeakKeyValueHashMap.WeakValue<K, V>>(initialSize);
    }

    public static class WeakValue<K, V> extends WeakValueBase<K, V> {
        /**
         * The key is held only weakly. A strong reference from the value back to its key would
         * keep the WeakHashMap entry alive.
         */
        private final WeakReference<K> keyRef;
        private final WeakKeyValueHashMap<K, V> mapReferencingThis;

        WeakValue(final K key, final V value, WeakKeyValueHashMap<K, V> map) {
            super(value);
            this.mapReferencingThis = map;
            this.keyRef = new WeakReference<K>(key);
        }

        @Override
        public void finalizeReferent() {
            K key = keyRef.get();
            if (key == null) {
                // A collected key means the WeakHashMap has already dropped the entry, so there is
                // nothing to remove.
                return;
            }
            // Removes the entry whose value was collected, so it does not stay behind with an
            // empty reference.
            mapReferencingThis.remove(key);
        }
    }

    @Override
    protected Map<K, WeakValue<K, V>> getMap() {
        return map;
    }

    @Override
    protected WeakValue<K, V> createWeakValue(K key, V value) {
        return new WeakValue<K, V>(key, value, this);
    }
}
