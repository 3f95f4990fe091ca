/*
 * Maps each key to a WeakValue wrapper that holds the value weakly and knows its key and owning
 * map, so the entry can remove itself. The inherited map logic reaches storage through getMap and
 * builds wrappers through createWeakValue, which passes this instance in as the owner.
 */
package com.vector.davinci.util.collections;

import com.google.common.base.Preconditions;
import com.vector.davinci.util.base.VUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Values are Weak. An entry is removed once its value has been garbage collected.
 */
@ThreadSafe
public class WeakValueHashMap<K, V>
        extends
        AbstractWeakMap<K, V, WeakValueHashMap.WeakValue<K, V>>
        implements
        Map<K, V> {
    private final Map<K, WeakValue<K, V>> map;

    /**
     * @see HashMap#HashMap()
     */
    public WeakValueHashMap() {
        map = new HashMap<K, WeakValueHashMap.WeakValue<K, V>>();
    }

    /**
     * @see HashMap#HashMap(int)
     */
    public WeakValueHashMap(final int initialSize) {
        map = new HashMap<K, WeakValueHashMap.WeakValue<K, V>>(initialSize);
    }

    /**
     * Wrap an existing Map.
     * 
     * @param underlyingMap the map to use as backing storage
     */
    public WeakValueHashMap(final Map<K, ?> underlyingMap) {
        // The given map becomes the storage itself and is not copied, so the unchecked cast
        // assumes its values are WeakValue instances of this class.
        map = VUtil.uncheckedCast(Preconditions.checkNotNull(underlyingMap));
    }

    protected static class WeakValue<K, V> extends WeakValueBase<K, V> {
        private final WeakValueHashMap<K, V> mapContainingThis;
        /**
         * The key is held strongly so that the entry can still be found and removed after the
         * value is gone.
         */
        private final K key;

        WeakValue(
                final K key,
                final V value,
                WeakValueHashMap<K, V> map) {
            super(value);
            this.key = key;
            mapContainingThis = map;
        }

        @Override
        public void finalizeReferent() {
            mapContainingThis.remove(key);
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
