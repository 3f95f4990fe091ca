/*
 * Checks ConcatCollectionView and ConcatListView, which read through their underlying collections
 * without copying them, and ListView, which shows a window of an immutable list. The tests cover
 * size, iteration, removal through the iterator, collections added later, self-addition, index
 * bounds and order-preserving parallel spliterators.
 */
package com.vector.davinci.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class ConcatViewsTest {

    @Test
    void collectionViewReadsThroughAllCollections() {
        List<Integer> first = new ArrayList<>(List.of(1, 2));
        Set<Integer> second = new LinkedHashSet<>(List.of(3, 4));
        // The empty list in the middle must add nothing and must not stop iteration.
        ConcatCollectionView<Integer> view = ConcatCollectionView.of(first, List.of(), second);

        assertEquals(4, view.size());
        assertEquals(List.of(1, 2, 3, 4), new ArrayList<>(view));
        assertEquals(List.of(first, List.of(), second), new ArrayList<>(view.getUnderlyingCollections()));

        // The 5 added to first after construction appears before second's elements, and the
        // collection added later comes last: 1, 2, 5, 3, 4, 6.
        first.add(5);
        view.addCollection(List.of(6));

        assertEquals(List.of(1, 2, 5, 3, 4, 6), view.stream().collect(Collectors.toList()));
        // A view cannot be added to itself.
        assertThrows(IllegalArgumentException.class, () -> view.addCollection(view));
        assertTrue(ConcatCollectionView.of().isEmpty());
        assertFalse(ConcatCollectionView.of(List.of(), List.of(7)).isEmpty());
    }

    @Test
    void iteratorRemovesFromTheCollectionThatReturnedTheElement() {
        List<Integer> first = new ArrayList<>(List.of(1, 2));
        List<Integer> second = new ArrayList<>(List.of(3));
        Iterator<Integer> it = ConcatCollectionView.of(first, second).iterator();

        it.next();
        it.next();
        // The second next returned 2 from first, and hasNext looks ahead into second before the
        // removal.
        assertTrue(it.hasNext());
        it.remove();
        it.next();
        assertFalse(it.hasNext());
        // This remove must go to second, which returned 3, and not to first.
        it.remove();

        assertEquals(List.of(1), first);
        assertEquals(List.of(), second);
    }

    @Test
    void spliteratorsSplitAcrossAndWithinCollections() {
        List<List<Integer>> parts = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            parts.add(IntStream.range(i * 1000, i * 1000 + 1000).boxed().collect(Collectors.toList()));
        }
        // Five lists of 1000 give the parallel streams splits both between and within the
        // collections.
        ConcatCollectionView<Integer> view = ConcatCollectionView.ofCollection(parts);

        assertEquals(IntStream.range(0, 5000).boxed().collect(Collectors.toList()),
                view.parallelStream().collect(Collectors.toList()));
        assertEquals(IntStream.range(0, 5000).sum(), view.parallelStream().mapToInt(Integer::intValue).sum());
        // A view over a single collection must still count every element.
        assertEquals(1000, StreamSupport.stream(ConcatCollectionView.of(parts.get(0)).spliterator(), true).count());
    }

    @Test
    void listViewGetsAcrossLists() {
        ConcatListView<Integer> view = ConcatListView.of(List.of(1, 2), List.of(), List.of(3));

        assertEquals(3, view.size());
        assertEquals(List.of(1, 2, 3), view);
        assertEquals(3, view.get(2));
        // Index 3 is out of range for the size of 3.
        assertThrows(IndexOutOfBoundsException.class, () -> view.get(3));
        assertEquals(List.of(List.of(1, 2), List.of(), List.of(3)), new ArrayList<>(view.getUnderlyingCollections()));

        view.addCollection(List.of(4, 5));

        assertEquals(5, view.get(4));
        assertEquals(List.of(1, 2, 3, 4, 5), view.stream().collect(Collectors.toList()));
        assertEquals(List.of(6, 7), ConcatListView.ofCollection(List.of(List.of(6), List.of(7))));
        assertThrows(IllegalArgumentException.class, () -> view.addCollection(view));
    }

    @SuppressWarnings("deprecation")
    @Test
    void listViewShowsAWindowOfTheList() {
        // The window runs from index 2 inclusive to 4 exclusive, giving "c" and "d".
        ListView<String> view = new ListView<>(ImmutableList.of("a", "b", "c", "d", "e"), 2, 4);

        assertEquals(List.of("c", "d"), view);
        assertThrows(IndexOutOfBoundsException.class, () -> view.get(2));
        // End 2 lies beyond the list's single element, and end 0 lies before start 1; both are
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> new ListView<>(ImmutableList.of("a"), 1, 2));
        assertThrows(IllegalArgumentException.class, () -> new ListView<>(ImmutableList.of("a"), 1, 0));
    }
}
