/*
 * Runs WeakValueHashMap and WeakKeyValueHashMap through the same map operations and through the
 * dropping of an entry whose value is no longer strongly reachable. The second test repeatedly
 * asks for garbage collection and waits, because the JVM does not promise to collect on request.
 */
package com.vector.davinci.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class WeakMapsTest {

    static Stream<Supplier<AbstractWeakMap<String, Object, ?>>> maps() {
        return Stream.of(WeakValueHashMap::new, WeakKeyValueHashMap::new);
    }

    @ParameterizedTest
    @MethodSource("maps")
    void valuesArePutFoundAndRemoved(Supplier<AbstractWeakMap<String, Object, ?>> factory) {
        AbstractWeakMap<String, Object, ?> map = factory.get();
        Object one = new Object();
        Object two = new Object();

        assertNull(map.put("k", one));
        // putIfAbsent keeps the existing value and returns it.
        assertEquals(one, map.putIfAbsent("k", two));
        assertEquals(one, map.get("k"));
        assertTrue(map.containsKey("k"));
        assertEquals(one, map.put("k", two));
        assertEquals(List.of(two), new ArrayList<>(map.values()));
        assertEquals(Set.of("k"), map.keySet());
        // Copying the map checks that its entries are visible through the Map interface.
        assertEquals(Map.of("k", two), Map.copyOf(map));

        assertEquals(two, map.remove("k"));
        assertNull(map.get("k"));
        assertEquals(0, map.size());
    }

    @ParameterizedTest
    @MethodSource("maps")
    void entriesAreDroppedOnceTheirValueIsCollected(Supplier<AbstractWeakMap<String, Object, ?>> factory)
            throws InterruptedException {
        AbstractWeakMap<String, Object, ?> map = factory.get();
        String key = "key";
        Object kept = new Object();
        // The new Object is reachable only through the map, while "key" is a string literal and
        // stays strongly reachable. For the key-and-value map, the entry can therefore only go
        // because its value was collected.
        map.put(key, new Object());
        map.put("kept", kept);

        // Up to 200 rounds of System.gc() and a 20 ms pause, about four seconds, stopping as soon
        // as the entry is gone.
        for (int i = 0; i < 200 && map.containsKey(key); i++) {
            System.gc();
            Thread.sleep(20);
        }

        assertFalse(map.containsKey(key));
        // Only the entry whose value is still held by kept remains.
        assertEquals(1, map.size());
        assertEquals(kept, map.get("kept"));
    }
}
