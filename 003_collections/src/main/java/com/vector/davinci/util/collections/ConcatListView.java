package com.vector.davinci.util.collections;

import com.google.common.base.Preconditions;
import com.vector.davinci.util.base.VUtil;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Concatenate a fixed number of Lists, e.g. L0 + L1 + L2, etc.
 * 
 * E.g. for three lists to be concatenated, this class exhibits similar time/space complexity as
 * ConcatCollectionView, but is also List<> and thus supports get(index).
 * 
 * Iteration is similar, but get(index) requires iterating to the correct List<> and then falling
 * through to List.get().
 */
@ThreadSafe
public final class ConcatListView<E> extends AbstractList<E> implements IConcatView<E> {
    /**
     * This field is declared as volatile since we want it to be safely published to readers when we
     * add collections.
     */
    private volatile List<? extends E>[] collections;

    /**
     * The view owns this array and never writes into it; every factory passes a fresh array, so
     * callers cannot change it afterwards.
     */
    private ConcatListView(List<? extends E>[] collections) {
        this.collections = Preconditions.checkNotNull(collections);
    }

    // -------------------------------- Constructor convenience methods --------------------------
    @SafeVarargs
    public static <E> ConcatListView<E> of(List<? extends E>... collections) {
        // Cloned because a caller may pass an existing array as varargs and change it later.
        return new ConcatListView<>(collections.clone());
    }

    public static <E> ConcatListView<E> ofCollection(
            Collection<? extends List<? extends E>> collections) {
        // The lists are concatenated in the iteration order of the given collection.
        return new ConcatListView<>(VUtil.uncheckedCast(collections.toArray(new List[collections.size()])));
    }

    public static <E> ConcatListView<E> of(List<? extends E> c1, List<? extends E> c2) {
        return new ConcatListView<>(VUtil.uncheckedCast(new List[] {c1, c2}));
    }

    public static <E> ConcatListView<E> of(
            List<? extends E> c1,
            List<? extends E> c2,
            List<? extends E> c3) {
        return new ConcatListView<>(VUtil.uncheckedCast(new List[] {c1, c2, c3}));
    }

    public static <E> ConcatListView<E> of(
            List<? extends E> c1,
            List<? extends E> c2,
            List<? extends E> c3,
            List<? extends E> c4) {
        return new ConcatListView<>(VUtil.uncheckedCast(new List[] {c1, c2, c3, c4}));
    }

    // reduce the volatile read by extracting instance field to locals
    public void addCollection(List<? extends E> coll) {
        Preconditions.checkNotNull(coll);
        // Adding the view to itself would make size() and get() recurse without end.
        Preconditions.checkArgument(coll != this);
        // Copy-on-write: the lock keeps two concurrent adds from losing one, and readers keep a
        // complete older array.
        synchronized (this) {
            final List<? extends E>[] old = this.collections;
            List<? extends E>[] newColl = VUtil.uncheckedCast(Arrays.copyOf(old, old.length + 1,
                    List[].class));
            newColl[old.length] = coll;
            // This volatile write publishes the new list to readers only after the array is fully
            // built.
            this.collections = newColl;
        }
    }

    @Override
    public Collection<? extends List<? extends E>> getUnderlyingCollections() {
        return Arrays.asList(collections.clone());
    }

    @Override
    public Spliterator<E> spliterator() {
        // The spliterator works on the array read here, so lists added later are not seen by it.
        return new ConcatCollectionView.ConcatSpliterator<>(collections);
    }

    @Override
    public Iterator<E> iterator() {
        // The iterator works on the array read here, so lists added later are not seen by it.
        return new ConcatCollectionView.ConcatCollectionIterator<>(collections);
    }

    @Override
    public int size() {
        return ConcatCollectionView.size(collections);
    }

    @Override
    public boolean isEmpty() {
        return ConcatCollectionView.isEmpty(collections);
    }

    /**
     * Fall through to the correct List<> and do a List.get().
     */
    @Override
    public E get(int index) {
        // For inner sizes 2 and 3 and index 3: the first list is skipped, leaving 3 - 2 = 1, and
        // the second list returns its get(1).
        int colIdx = 0;
        int currIdx = index;
        // for perf reduce field access by extracting only once
        final List<? extends E>[] col = this.collections;
        do {
            final List<? extends E> innerL = col[colIdx];
            if (innerL.size() > currIdx) {
                // the innner list has the index, break from the inner iteration
                return innerL.get(currIdx);
            }
            // the inner list does not contain this index, => decrement by the size of the inner
            // list
            currIdx -= innerL.size();
            // If the index is at least the total size, the loop ends after the last list and the
            // exception below is thrown.
            colIdx++;
        } while (colIdx < col.length); // there are more inner lists, repeat only if we are not
                                       // exhausted yet
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
    }
}
