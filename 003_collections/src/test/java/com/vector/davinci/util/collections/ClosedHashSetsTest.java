/*
 * Runs each closed hash set kind through the same scenarios, supplied by the sets() factory, and
 * then tests the linked order, iterators and collectors separately. The scenarios cover null
 * elements, table growth and shrinking, the spread of poor hash codes, serialization, and a seeded
 * random sequence checked step by step against HashSet or LinkedHashSet. Capacity and probe
 * distance are read through getCapacity and getMaxProbeDistance.
 */
package com.vector.davinci.util.collections;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class ClosedHashSetsTest {

    /**
     * Each supplier builds a fresh empty set, so no state carries over between the parameterized
     * runs.
     */
    static Stream<Supplier<AbstractClosedHashSet<Object>>> sets() {
        return Stream.of(CompactHashSet::new, CompactLinkedHashSet::new);
    }

    @ParameterizedTest
    @MethodSource("sets")
    void elementsIncludingNullAreAddedFoundAndRemoved(Supplier<AbstractClosedHashSet<Object>> factory) {
        AbstractClosedHashSet<Object> set = factory.get();
        // A distinct String instance lets assertSame show which of two equal elements the set
        // keeps.
        String a = new String("a");

        assertTrue(set.add(a));
        assertSame(a, set.getFirstElementOrNull());
        assertFalse(set.add("a"));
        assertTrue(set.add(null));
        assertTrue(set.add("b"));
        assertEquals(3, set.size());
        assertTrue(set.contains(null));
        // addIfAbsent returns the element already stored, here the first "a" and not the new one,
        // or else the argument it adds.
        assertSame(a, set.addIfAbsent(new String("a")));
        assertNull(set.addIfAbsent(null));
        assertEquals("c", set.addIfAbsent("c"));
        // With one element getFirstElementOrNull returned it; here the set holds four elements and
        // the call returns null.
        assertNull(set.getFirstElementOrNull());

        assertTrue(set.remove(null));
        assertFalse(set.remove(null));
        assertFalse(set.contains(null));
        assertTrue(set.removeAll(List.of("a", "x", "b")));
        assertEquals(Set.of("c"), set);
        assertEquals("c", set.getFirstElementOrNull());

        set.clear();
        assertTrue(set.isEmpty());
        assertFalse(set.iterator().hasNext());
        assertTrue(set.add(null));
        assertNull(set.iterator().next());
    }

    @ParameterizedTest
    @MethodSource("sets")
    void tablesGrowAndShrinkWithTheContent(Supplier<AbstractClosedHashSet<Object>> factory) {
        AbstractClosedHashSet<Object> set = factory.get();
        IntStream.range(0, 1000).forEach(set::add);

        // 1000 elements leave a table of 2048 slots, and removing all but ten shrinks it to 32.
        assertEquals(2048, set.getCapacity());
        assertTrue(IntStream.range(0, 1000).allMatch(set::contains));

        assertTrue(set.removeIf(e -> (Integer) e >= 10));

        assertEquals(32, set.getCapacity());
        assertEquals(10, set.size());
        assertTrue(IntStream.range(0, 10).allMatch(set::contains));
        assertFalse(set.contains(10));
    }

    @ParameterizedTest
    @MethodSource("sets")
    void hashCodesDifferingInHighBitsOnlyAreSpread(Supplier<AbstractClosedHashSet<Object>> factory) {
        AbstractClosedHashSet<Object> set = factory.get();
        // These hash codes differ only above bit 19, so a slot index taken from the low bits alone
        // would put all 96 in one slot. The probe bound shows that they are spread.
        IntStream.range(0, 96).forEach(i -> set.add(i << 20));

        assertEquals(96, set.size());
        assertTrue(set.getMaxProbeDistance() < 32, "probe distance " + set.getMaxProbeDistance());
    }

    @ParameterizedTest
    @MethodSource("sets")
    void randomChangesMatchJavaSets(Supplier<AbstractClosedHashSet<Object>> factory) {
        AbstractClosedHashSet<Object> set = factory.get();
        boolean ordered = set instanceof CompactLinkedHashSet;
        Set<Object> expected = ordered ? new LinkedHashSet<>() : new HashSet<>();
        // The fixed seed makes the 20,000 steps repeatable.
        Random random = new Random(42);

        for (int step = 0; step < 20_000; step++) {
            Integer value = random.nextInt(200);
            // Half the steps add, four in ten remove, and one in ten sweeps the set with its
            // iterator.
            int op = random.nextInt(10);
            if (op < 5) {
                assertEquals(expected.add(value), set.add(value));
            } else if (op < 9) {
                assertEquals(expected.remove(value), set.remove(value));
            } else {
                Iterator<Object> it = set.iterator();
                while (it.hasNext()) {
                    Object e = it.next();
                    // The sweep removes the elements whose remainder mod 7 matches the step's, so
                    // iterator removal hits different elements on each sweep.
                    if (((Integer) e) % 7 == step % 7) {
                        it.remove();
                        expected.remove(e);
                    }
                }
            }
            assertEquals(expected.size(), set.size());
            // For the linked set the order must match LinkedHashSet after every step, not just at
            // the end.
            if (ordered) {
                assertEquals(new ArrayList<>(expected), new ArrayList<>(set));
            }
        }
        assertEquals(expected, set);
        // toArray must give the same order as iteration.
        assertArrayEquals(new ArrayList<>(set).toArray(), set.toArray());
    }

    @ParameterizedTest
    @MethodSource("sets")
    void serializationKeepsTheElements(Supplier<AbstractClosedHashSet<Object>> factory) throws Exception {
        AbstractClosedHashSet<Object> set = factory.get();
        set.addAll(Arrays.asList("z", null, "a", "m"));
        // The set is serialized with null among its elements and one element removed.
        set.remove("a");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(set);
        }
        Object copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = in.readObject();
        }

        assertEquals(set.getClass(), copy.getClass());
        // Comparing as lists also checks that the order survives the round trip.
        assertEquals(new ArrayList<>(set), new ArrayList<>((Set<?>) copy));
    }

    @Test
    void linkedSetsKeepTheInsertionOrder() {
        // A small initial capacity makes the 90 additions grow the table several times.
        CompactLinkedHashSet<Integer> set = new CompactLinkedHashSet<>(4);
        IntStream.range(0, 50).forEach(set::add);
        set.removeIf(i -> i % 3 != 0);
        IntStream.range(100, 140).forEach(set::add);
        // 1 was removed earlier, so adding it again puts it at the end.
        set.add(1);

        List<Integer> expected = new ArrayList<>();
        IntStream.range(0, 50).filter(i -> i % 3 == 0).forEach(expected::add);
        IntStream.range(100, 140).forEach(expected::add);
        expected.add(1);
        assertEquals(expected, new ArrayList<>(set));
        assertEquals(expected, Arrays.asList(set.toArray(new Integer[0])));
    }

    @Test
    void iteratorsDetectAResizedTable() {
        CompactHashSet<Integer> set = new CompactHashSet<>(List.of(1, 2, 3, 4, 5, 6));
        Iterator<Integer> it = set.iterator();
        it.next();
        // remove before any next throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new CompactHashSet<>(List.of(1, 2)).iterator().remove());

        // Twenty more elements make the table grow, and the iterator taken before that must fail
        // on its next call.
        IntStream.range(10, 30).forEach(set::add);

        assertThrows(java.util.ConcurrentModificationException.class, it::next);
    }

    @Test
    void iteratorRemoveInAClusterWrappingTheTableEndReturnsNoElementTwice() {
        // In the table of 8 slots, 2 and 22 hash to slot 6 and 1 to slot 7, so 1 wraps to slot 0.
        CompactHashSet<Integer> set = new CompactHashSet<>(List.of(2, 22, 1));
        List<Integer> returned = new ArrayList<>();
        for (Iterator<Integer> it = set.iterator(); it.hasNext();) {
            returned.add(it.next());
            if (returned.get(returned.size() - 1) == 2) {
                it.remove();
            }
        }

        // Iteration starts at slot 0, so 1 comes first. Removing 2 from slot 6 must not skip 22 or
        // return any element twice.
        assertEquals(List.of(1, 2, 22), returned);
        assertEquals(Set.of(1, 22), set);
    }

    @Test
    void collectorsBuildEachSetKind() {
        assertEquals(CompactHashSet.class, Stream.of(1, 2, 2).collect(CompactHashSet.toCompactHashSet()).getClass());
        assertEquals(Set.of(1, 2), Stream.of(1, 2, 2).collect(ClosedHashSet.toClosedHashSet()));
        assertEquals(List.of(3, 1, 2), new ArrayList<>(
                Stream.of(3, 1, 3, 2).collect(CompactLinkedHashSet.toCompactLinkedHashSet())));
        // i % 3 gives 0, 1, 2 and maps them to 5, 4, 6. The linked collector must keep that
        // first-seen order even on a parallel stream.
        assertEquals(List.of(5, 4, 6), new ArrayList<>(IntStream.range(0, 3000).parallel()
                .mapToObj(i -> 5 - i % 3 + (i % 3 == 2 ? 3 : 0))
                .collect(ClosedLinkedHashSet.toClosedLinkedHashSet())));
    }
}
