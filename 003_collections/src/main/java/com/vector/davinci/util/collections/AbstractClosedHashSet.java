/*
 * Implements a set using open addressing with linear probing. A lone element is kept in
 * singleElement, and the probe table is only created once a second element arrives. Nulls are
 * wrapped in a private sentinel, because a null table slot marks an empty cell. Subclasses own the
 * table layout through the abstract hooks. This class sizes the tables (calculateCapacity), finds
 * slots (findTablePositionOf) and keeps probe chains unbroken after a removal
 * (fillHolesInProbing). Removals never resize inline: remove, removeAll and removeIf check once
 * afterwards whether to shrink.
 */
package com.vector.davinci.util.collections;

import com.google.common.annotations.VisibleForTesting;
import com.vector.davinci.util.base.VUtil;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Closed hash Set implementation.
 * Not thread safe.
 *
 * <p>The implementation is closed hashing with linear probing for collision resolution.
 * The maximum load factor is set to 3/4 to ensure a low number of collisions and low probe distances.
 * If only one element is inserted, the table is not used - just the object is saved.
 *
 *  <p>The implementation is not synchronized. If multiple threads access the
 *  instance concurrently, some synchronization must be added. Alternatively, the wrapper methods in
 * {@link java.util.Collections} may be used.
 */
@NotThreadSafe
abstract class AbstractClosedHashSet<E> extends AbstractSet<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Zero-length sentinel compared by identity: table == EMPTY_TABLE means no probe table exists,
     * either because the set is empty or because its one element sits in singleElement.
     */
    protected static final Object[] EMPTY_TABLE = new Object[0];
    /**
     * Stands in for a null element, so both table slots and singleElement can use null to mean
     * "nothing here"; unwrapNull turns it back into null for callers.
     */
    private static final Object NULL_OBJECT = new Object();

    protected static final int INITIAL_EXPECTED_SIZE = 4;
    private static final int INITIAL_CAPACITY = 8;

    /**
     * Returned by findTablePositionOf when there is no table or the probe limit was passed; it
     * equals ~0, so with a table present and probe updating on, -1 instead means "slot 0 is free".
     */
    private static final int NO_ENTRY = -1;

    private static final Iterator<?> EMPTY_ITERATOR = new Iterator<Object>() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Object next() {
            throw new NoSuchElementException();
        }
    };

    /**
     * Counts elements held either in singleElement (then exactly 1) or in the table.
     */
    protected transient int size = 0;

    /**
     * Size below which shallCapacityShrink refuses to shrink, so small sets keep their table;
     * never less than INITIAL_EXPECTED_SIZE.
     */
    protected transient int initialExpectedSize;

    @Nonnull
    protected transient Object[] table;

    /**
     * The null-wrapped element while the set has exactly one element and no table; null otherwise.
     */
    @Nullable
    private transient Object singleElement;

    /**
     * Longest probe distance recorded by inserting probes since the last rebuild or clear; plain
     * lookups give up beyond it because no stored element sits farther from its home slot.
     * Removals do not lower it.
     */
    private int maxProbeDistance;

    AbstractClosedHashSet() {
        initialExpectedSize = INITIAL_EXPECTED_SIZE;
        table = EMPTY_TABLE;
    }

    AbstractClosedHashSet(int initialExpectedSize) {
        this.initialExpectedSize = toInitialExpectedSize(initialExpectedSize);
        table = EMPTY_TABLE;
    }

    /**
     * Clamps the request up to 4, so 0 or a negative value becomes 4.
     */
    private static int toInitialExpectedSize(int initialExpectedSize) {
        return Math.max(initialExpectedSize, INITIAL_EXPECTED_SIZE);
    }

    /**
     * Keeps the load at most 3/4 and the capacity at least 8: with capacity 8, size 6 passes (24
     * >= 24) but size 7 fails (24 < 28).
     */
    static boolean isCapacitySufficient(final int capacity, final int expectedSize) {
        return capacity * 3 >= expectedSize * 4
                && capacity >= INITIAL_CAPACITY;
    }

    /**
     * Shrinks only when the size reaches initialExpectedSize, fewer than a fifth of the slots are
     * used, and half the capacity still meets the 3/4 load. Example with initialExpectedSize 4:
     * capacity 64 and size 10 give 50 < 64 with 32 sufficient, so shrink; at 32, 50 < 32 fails.
     */
    static boolean shallCapacityShrink(final int capacity, final int expectedSize, int initialExpectedSize) {
        return expectedSize >= initialExpectedSize
                && expectedSize * 5 < capacity
                && isCapacitySufficient(capacity >>> 1, expectedSize);
    }

    protected abstract void initTables(int capacity);

    /**
     * Receives an index whose slot was found empty; size has already been incremented for the new
     * element.
     */
    protected abstract void insertElementIntoTableSlot(int index, Object element);

    /**
     * fillHolesInProbing passes the current hole first and the index of the entry being shifted
     * back second; afterwards the second index is treated as the new hole.
     */
    protected abstract void updateTablesForMovedIndex(int fromIndex, int toIndex);

    /**
     * Called after size has been decremented and before the probe chain behind the slot is
     * compacted.
     */
    protected abstract void internalRemoveFromTables(int index);

    /**
     * Reached only through copyTables, which resets maxProbeDistance first so the rebuilt layout
     * records fresh distances.
     */
    protected abstract void copyDataFromOldTablesToNewTables(int sizeNeeded);

    private void copyTables(int sizeNeeded) {
        maxProbeDistance = 0;
        copyDataFromOldTablesToNewTables(sizeNeeded);
    }

    /**
     * When shrinking is warranted, halves until it no longer is; otherwise doubles from the
     * current length (8 when no table exists) until the 3/4 load holds. Examples: length 8 with
     * sizeNeeded 7 gives 16; length 64 with sizeNeeded 10 gives 32.
     */
    protected final int calculateCapacity(final int sizeNeeded) {
        int currentCapacity = table.length;
        if (shallCapacityShrink(currentCapacity, sizeNeeded, initialExpectedSize)) {
            int newCapacity = currentCapacity;
            do {
                newCapacity >>>= 1;
            } while (shallCapacityShrink(newCapacity, sizeNeeded, initialExpectedSize));
            return newCapacity;
        } else {
            int newCapacity = INITIAL_CAPACITY;
            if (table.length > 0) {
                newCapacity = table.length;
            }
            while (!isCapacitySufficient(newCapacity, sizeNeeded)) {
                // increase by factor 2
                newCapacity <<= 1;
            }
            return newCapacity;
        }
    }

    /**
     * Used only after removals; rebuilds when shallCapacityShrink holds for the given size.
     */
    private void ensureShrinkSizeFor(final int sizeNeeded) {
        int currentCapacity = table.length;
        if (!shallCapacityShrink(currentCapacity, sizeNeeded, initialExpectedSize)) {
            return;
        }
        copyTables(sizeNeeded);
    }

    /**
     * Returns true when the tables were rebuilt, which tells the caller that slot indices found
     * earlier are stale.
     */
    private boolean ensureExpandSizeFor(final int sizeNeeded) {
        int currentCapacity = table.length;
        if (isCapacitySufficient(currentCapacity, sizeNeeded)) {
            return false;
        }
        copyTables(sizeNeeded);
        return true;
    }

    /**
     * A first element in an empty set goes to singleElement; otherwise any single element is moved
     * into a table before the new one is probed in. Adding an element equal to the single element
     * still makes that move, then returns false.
     */
    @Override
    public final boolean add(final E eParam) {
        Object e = wrapNull(eParam);
        if (table == EMPTY_TABLE) {
            if (addToEmptySet(e)) {
                return true;
            }
        }
        moveExistingSingleElementIntoTable();
        return addElementToTable(e);
    }

    private void moveExistingSingleElementIntoTable() {
        if (singleElement != null) {
            Object previousElement = singleElement;
            singleElement = null;
            // Reset to 0 because addElementToTable counts the element again when it reinserts it.
            size = 0;
            // Adding previousElement into table must succeed since it contains no duplicates
            addElementToTable(previousElement);
        }
    }

    private boolean addElementToTable(Object o) {
        Objects.requireNonNull(o);
        // Creates a table before probing, so the probe never gets the no-table result and a
        // negative index always encodes a free slot.
        if (table == EMPTY_TABLE) {
            ensureExpandSizeFor(1);
        }
        int hashIndex = findTablePositionOf(o, true);
        if (hashIndex >= 0) {
            return false;
        }
        // Size is raised before the capacity check so the 3/4 test includes the new element; after
        // a rebuild the slot found earlier is stale and is searched again.
        size++;
        if (ensureExpandSizeFor(size)) {
            hashIndex = findFreeTablePositionOf(o);
        } else {
            hashIndex = ~hashIndex;
        }
        insertElementIntoTableSlot(hashIndex, o);
        return true;
    }

    /**
     * Succeeds only when singleElement is unused; false tells add to switch to the table.
     */
    private boolean addToEmptySet(Object e) {
        if (singleElement == null) {
            singleElement = e;
            size++;
            return true;
        }
        return false;
    }

    /**
     * Final, so every subclass keeps AbstractSet's content-based equality, matching hashCode
     * below.
     */
    @Override
    public final boolean equals(final Object o) {
        return super.equals(o);
    }

    /**
     * Yields the element only when there is exactly one, else null; a stored null also yields
     * null. A size of 1 left in a table after removals is read through the iterator.
     */
    @Nullable
    public E getFirstElementOrNull() {
        if (singleElement != null) {
            return unwrapNull(singleElement);
        }
        if (size == 1) {
            return unwrapNull(iterator().next());
        }
        return null;
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    /**
     * Grows once to hold max(size, c.size()) before the one-by-one adds, avoiding repeated
     * doubling for a large c.
     */
    @Override
    public final boolean addAll(final Collection<? extends E> c) {
        ensureExpandSizeForMax(c.size());
        return super.addAll(c);
    }

    /**
     * With no table, the next add uses singleElement again.
     */
    @Override
    public void clear() {
        singleElement = null;
        // we get rid of the data structures to get rid of their internal size
        // and to free their memory.
        table = EMPTY_TABLE;
        size = 0;
        maxProbeDistance = 0;
    }

    @Override
    public final boolean contains(final Object oParam) {
        // Wrapping lets a null query match the stored sentinel.
        Object o = wrapNull(oParam);
        if (singleElement != null) {
            return areElementsEqual(singleElement, o);
        }
        return internalFindElement(o) != null;
    }

    /**
     * @return the contained element or null if {@code o} is not contained in the set.
     */
    @Nullable
    public final E containedElement(Object o) {
        // Returns the stored instance, which may be a different but equal object; a null argument
        // is rejected rather than wrapped.
        Objects.requireNonNull(o);
        if (singleElement != null) {
            if (areElementsEqual(singleElement, o)) {
                return VUtil.uncheckedCast(singleElement);
            }
            return null;
        }
        return internalFindElement(o);
    }

    @Nullable
    private E internalFindElement(Object o) {
        int index = findTablePositionOf(o);
        if (index < 0) {
            return null;
        }
        return VUtil.uncheckedCast(table[index]);
    }

    @Nullable
    protected E unwrapNull(Object o) {
        if (o == NULL_OBJECT) {
            return null;
        }
        return VUtil.uncheckedCast(o);
    }

    private static Object wrapNull(Object o) {
        if (o == null) {
            return NULL_OBJECT;
        }
        return o;
    }

    /**
     * Returns the stored equal element if present, otherwise adds element and returns it.
     */
    public final E addIfAbsent(E element) {
        Object o = wrapNull(element);
        E oldElement = containedElement(o);
        if (oldElement != null) {
            return unwrapNull(oldElement);
        }
        add(element);
        return element;
    }

    @VisibleForTesting
    final int getCapacity() {
        return table.length;
    }

    @VisibleForTesting
    final int getMaxProbeDistance() {
        return maxProbeDistance;
    }

    @Override
    public final boolean remove(final Object o) {
        // Removal itself never resizes; at most one shrink check follows.
        if (removeElementWithoutResizing(o)) {
            ensureShrinkSizeFor(size);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a matching single element is cleared here; otherwise the table is searched, and with no
     * table that is a miss.
     */
    private boolean removeElementWithoutResizing(Object oParam) {
        Object o = wrapNull(oParam);
        if (singleElement != null && areElementsEqual(singleElement, o)) {
            singleElement = null;
            size = 0;
            return true;
        }
        return removeElementFromTableWithoutResizing(o);
    }

    @Override
    public final boolean removeAll(Collection<?> c) {
        boolean removed = false;
        for (Object e : c) {
            removed |= removeElementWithoutResizing(e);
        }
        // Checking once after the whole batch limits a large removal to at most one rebuild.
        if (removed) {
            ensureShrinkSizeFor(size);
        }
        return removed;
    }

    /**
     * Removes all matching elements and checks for the need to shrink only once afterwards.
     */
    @Override
    public boolean removeIf(Predicate<? super E> filter) {
        Objects.requireNonNull(filter);
        boolean removed = false;
        final Iterator<E> it = iterator();
        while (it.hasNext()) {
            if (filter.test(it.next())) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            ensureShrinkSizeFor(size);
        }
        return removed;
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final Object[] toArray() {
        Object data[] = new Object[size];
        if (singleElement != null) {
            data[0] = unwrapNull(singleElement);
        } else {
            addTableElementsToArray(data);
        }
        return data;
    }

    @Override
    public final <T> T[] toArray(final T[] array) {
        Object[] data = array;
        // A too-small array is replaced by a new one of the same runtime component type and exact
        // size.
        if (array.length < size) {
            data = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        final int index;
        if (singleElement != null) {
            data[0] = unwrapNull(singleElement);
            index = 1;
        } else {
            index = addTableElementsToArray(data);
        }
        // When room is left, the slot after the last element is set to null, as the
        // Collection.toArray contract describes.
        if (index < array.length) {
            data[index] = null;
        }
        return VUtil.uncheckedCast(data);
    }

    /**
     * @return number of added elements.
     */
    protected abstract int addTableElementsToArray(Object[] array);

    /**
     * May be overridden if behaviour should be changed. Default is to use
     * {@link Objects#equals(Object, Object)}.
     */
    protected boolean areElementsEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * An empty set returns the shared empty iterator; a single element gets its own iterator,
     * whose remove clears singleElement.
     */
    @Override
    public final Iterator<E> iterator() {
        if (size == 0) {
            return VUtil.uncheckedCast(EMPTY_ITERATOR);
        }
        if (singleElement != null) {
            return new SingleElementIterator(unwrapNull(singleElement));
        }
        return newTableIterator();
    }

    protected abstract Iterator<E> newTableIterator();

    /**
     * Overridable together with areElementsEqual; equal elements must hash alike to land in the
     * same probe chain.
     */
    protected int elementHashCode(Object o) {
        return o.hashCode();
    }

    private int getHashIndex(@Nonnull Object o) {
        int h = internalHashCode(o);
        return moduloHashIndex(h);
    }

    private int internalHashCode(Object o) {
        // shuffle hashcode
        return VHashing.shuffleHashCodeToDistributeBadHashes(elementHashCode(o));
    }

    private int moduloHashIndex(int hashIndex) {
        // Acts as a modulo only for power-of-two lengths: with length 8, hash 29 gives 29 & 7 = 5.
        return hashIndex & (table.length - 1);
    }

    private void ensureExpandSizeForMax(final int sizeOther) {
        ensureExpandSizeFor(Math.max(size, sizeOther));
    }

    /**
     * For inserting an element known to be absent; finding it anyway throws AssertionError.
     */
    protected final int findFreeTablePositionOf(Object o) {
        int index = findTablePositionOf(o, true);
        if (index >= 0) {
            throw new AssertionError();
        }
        return ~index;
    }


    private int findTablePositionOf(Object o) {
        return findTablePositionOf(o, false);
    }

    /**
     * @return the index of the element in the table if it is found, otherwise the bitwise
     * complement of the free slot where it can be inserted. Returns -1 if the table is empty
     * or, when not updating the probe distance, the maximum probe distance is exceeded.
     * The method does not insert a new element, only return the position.
     */
    private int findTablePositionOf(Object o, boolean updateProbeDistance) {
        Objects.requireNonNull(o);
        if (table == EMPTY_TABLE) {
            return NO_ENTRY;
        }
        // The loop ends because the 3/4 load limit always leaves an empty slot to stop at.
        int index = getHashIndex(o);
        int currentProbeDistance = 0;
        while (true) {
            // An inserting probe records the distance it reaches so the element stays findable; a
            // plain lookup stops once it passes that maximum.
            if (updateProbeDistance) {
                maxProbeDistance = Math.max(currentProbeDistance, maxProbeDistance);
            } else if (currentProbeDistance > maxProbeDistance) {
                return NO_ENTRY;
            }
            Object existing = table[index];
            if (existing == null) {
                // A free slot is encoded as its complement: slot 5 yields -6, slot 0 yields -1.
                return ~index;
            }
            if (areElementsEqual(o, existing)) {
                return index;
            }
            index++;
            currentProbeDistance++;
            if (index == table.length) {
                index = 0;
            }
        }
    }


    /**
     * Removes the table slot with index {@code hashIndex}.
     */
    protected final void internalRemoveIndexWithoutResizing(int hashIndex) {
        // Size drops first so the check in fillHolesInProbing sees the post-removal count.
        size--;
        internalRemoveFromTables(hashIndex);
        fillHolesInProbing(hashIndex);
    }


    private boolean removeElementFromTableWithoutResizing(Object o) {
        int hashIndex = findTablePositionOf(o);
        // Element is not in the set.
        if (hashIndex < 0) {
            return false;
        }
        internalRemoveIndexWithoutResizing(hashIndex);
        return true;
    }

    /**
     * Moves the following elements of the probe sequence into the free slot {@code hole} in order to prevent "holes".
     */
    private void fillHolesInProbing(int hole) {
        int currentHoleIndex = hole;
        // Traverse table from indices hole+1 until encountering first null entry.
        int hashIndex = moduloHashIndex(currentHoleIndex + 1);
        // At least one empty slot must exist for the scan below to stop.
        if (size >= table.length) {
            throw new AssertionError();
        }
        while (table[hashIndex] != null) {
            // Hash of key at index hashIndex.
            int targetIndex = getHashIndex(table[hashIndex]);
            // An entry may move back into the hole only if its home slot is not cyclically after
            // the hole and up to its own position. Example with length 8 and hole 3: the entry at
            // 4 with home 3 moves to 3 and 4 becomes the hole; an entry at 5 with home 5 then
            // stays.
            if (currentHoleIndex < hashIndex) {
                if (currentHoleIndex >= targetIndex || targetIndex > hashIndex) {
                    updateTablesForMovedIndex(currentHoleIndex, hashIndex);
                    currentHoleIndex = hashIndex;
                }
                // else entry stays at the same position
            } else {
                // probe sequence wrapped around the end of the table
                if (hashIndex < targetIndex && targetIndex <= currentHoleIndex) {
                    // Wrapped example: hole 7 and an entry at 0 with home 6; since 0 < 6 <= 7, it
                    // moves to 7.
                    updateTablesForMovedIndex(currentHoleIndex, hashIndex);
                    currentHoleIndex = hashIndex;
                }
            }
            hashIndex++;
            if (hashIndex == table.length) {
                hashIndex = 0;
            }
        }
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        writeObjectCommon(out);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        readObjectCommon(in);
    }

    /**
     * Layout: initialExpectedSize, the count, then each element in iteration order;
     * readObjectCommon reads the same layout.
     */
    protected void writeObjectCommon(final ObjectOutputStream out) throws IOException {
        out.writeInt(initialExpectedSize);
        out.writeInt(size());
        for (final E e : this) {
            out.writeObject(e);
        }
    }

    /**
     * Rebuilds from scratch: resets the table, rejects a negative count, presizes the tables for
     * the count, then re-adds each element through add.
     */
    protected void readObjectCommon(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.initialExpectedSize = toInitialExpectedSize(in.readInt());
        table = EMPTY_TABLE;

        final int sizeLoc = in.readInt();
        if (sizeLoc < 0) {
            throw new InvalidObjectException("Illegal size: " + sizeLoc);
        }
        ensureExpandSizeFor(sizeLoc);

        for (int i = 0; i < sizeLoc; i++) {
            this.add(VUtil.uncheckedCast(in.readObject()));
        }
    }

    /**
     * Collects into a fresh set from ctor and merges partial sets with addAll; the container
     * itself is the result, and UNORDERED is reported only when not ordered.
     */
    static final class SetCollector<C extends Set<T>, T> implements Collector<T, C, C> {
        private final Supplier<C> ctor;
        private final boolean ordered;

        SetCollector(Supplier<C> ctor, boolean ordered) {
            this.ctor = Objects.requireNonNull(ctor);
            this.ordered = ordered;
        }

        @Override
        public Supplier<C> supplier() {
            return ctor;
        }

        @Override
        public BiConsumer<C, T> accumulator() {
            return (set, e) -> set.add(e);
        }

        @Override
        public BinaryOperator<C> combiner() {
            return (set1, set2) -> {
                set1.addAll(set2);
                return set1;
            };
        }

        @Override
        public Function<C, C> finisher() {
            return set -> set;
        }

        @Override
        public Set<Characteristics> characteristics() {
            if (ordered) {
                return EnumSet.of(Characteristics.IDENTITY_FINISH);
            } else {
                return EnumSet.of(Characteristics.IDENTITY_FINISH, Characteristics.UNORDERED);
            }
        }

    }

    private final class SingleElementIterator implements Iterator<E> {
        @Nullable
        private final E element;

        private boolean traversed = false;

        private SingleElementIterator(E element) {
            this.element = element;
        }

        @Override
        public boolean hasNext() {
            return !traversed;
        }

        @Override
        public E next() {
            if (traversed) {
                throw new NoSuchElementException();
            }
            traversed = true;
            return element;
        }

        @Override
        public void remove() {
            // Allowed only after next and only while the element is still stored, so a second
            // remove throws.
            if (!traversed || singleElement == null) {
                throw new IllegalStateException();
            }
            singleElement = null;
            size = 0;
        }

    }

}
