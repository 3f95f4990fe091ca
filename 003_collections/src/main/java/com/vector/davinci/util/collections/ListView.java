/*
 * Exposes the index range [startIndex, endIndexExclusive) of an immutable list as a read-only
 * list, shifting each view index by startIndex before reading the underlying list.
 */
package com.vector.davinci.util.collections;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.AbstractList;

import javax.annotation.concurrent.Immutable;

/**
 * Read only view on a List.
 */
@Immutable
@Deprecated
public final class ListView<E> extends AbstractList<E> {
    private final ImmutableList<E> underlyingList;
    private final int startIndex;
    private final int size;
    private final int endIndex;

    public ListView(ImmutableList<E> underlyingList, int startIndex, int endIndexExclusive) {
        this.underlyingList = underlyingList;
        this.startIndex = startIndex;
        this.endIndex = endIndexExclusive;
        int sizeUnder = underlyingList.size();

        Preconditions.checkArgument(startIndex >= 0);
        Preconditions.checkArgument(startIndex <= endIndex);
        Preconditions.checkArgument(endIndex <= sizeUnder);

        // Example: an underlying size of 10 with start 3 and end 7 gives size 4, and a start equal
        // to the end gives an empty view.
        this.size = endIndex - startIndex;
    }

    @Override
    public E get(int index) {
        // With start 3 and end 7, get(2) reads underlying index 5, while get(4) maps to 7 and
        // throws.
        int compoundIndex = index + startIndex;
        // Both bounds are checked against the view, because the underlying list is larger.
        if (index < 0 || compoundIndex >= endIndex) {
            throw new IndexOutOfBoundsException();
        }
        return underlyingList.get(compoundIndex);
    }

    @Override
    public int size() {
        return size;
    }
}
