package com.vector.davinci.util.collections;

import com.vector.davinci.util.base.IDebuggable;

import java.io.Serializable;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collector;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Open-addressing set with one table array; an empty slot holds null, and iteration follows slot
 * order, not insertion order.
 */
@NotThreadSafe
public class CompactHashSet<E> extends AbstractClosedHashSet<E> implements IDebuggable, Serializable {

  private static final long serialVersionUID = 1L;

  // =========================================================
  // CLASS INTERFACE
  // =========================================================

  public static <E> Collector<E, CompactHashSet<E>, CompactHashSet<E>> toCompactHashSet() {
    return new AbstractClosedHashSet.SetCollector<>(CompactHashSet::new, false);
  }

  // =========================================================
  // CONSTRUCTORS
  // =========================================================

  public CompactHashSet() {
  }

  /**
   * Unlike the other constructors, this one allocates the table immediately, sized from the
   * expected element count.
   */
  public CompactHashSet(final int initialExpectedSize) {
    super(initialExpectedSize);
    initTables(this.initialExpectedSize);
  }

  public CompactHashSet(final Collection<? extends E> c) {
    addAll(c);
  }

  @Override
  protected final void initTables(int expectedCapacity) {
    final int newCapacity = calculateCapacity(expectedCapacity);
    table = new Object[newCapacity];
  }

  @Override
  protected final void insertElementIntoTableSlot(int tableIndex, Object e) {
    //NOTE: Here would be space to do some additional work on insert
    // such as updating a "iteration" index
    table[tableIndex] = e;
  }

  @Override
  protected final void updateTablesForMovedIndex(int newHashIndex, int oldHashIndex) {
    table[newHashIndex] = table[oldHashIndex];
    table[oldHashIndex] = null;
  }

  @Override
  protected final Iterator<E> newTableIterator() {
    return new SetIterator();
  }

  /**
   * The target array needs room for at least size entries; elements come out in slot order, and
   * the return value is how many were written.
   */
  @Override
  protected final int addTableElementsToArray(Object[] data) {
    int index = 0;
    final Object[] t = table;

    for (Object e : t) {
      if (e != null) {
        data[index++] = unwrapNull(e);
      }
    }
    return index;
  }

  @Override
  protected final void internalRemoveFromTables(final int tableIndex) {
    table[tableIndex] = null;
  }

  /**
   * Positions depend on the table length, so every occupied slot of the old array is placed again
   * with findFreeTablePositionOf.
   */
  @Override
  protected final void copyDataFromOldTablesToNewTables(int expectedSize) {
    final Object[] oldTable = table;
    this.initTables(expectedSize);
    for (Object o : oldTable) {
      if (o != null) {
        int newHashIndex = findFreeTablePositionOf(o);
        table[newHashIndex] = o;
      }
    }
  }

  /**
   * Keeps the table array that existed at creation; a resize or clear replaces that array, so the
   * next call throws ConcurrentModificationException.
   */
  private final class SetIterator implements Iterator<E> {

    private static final int NONE = -1;

    private final Object[] table;
    private int index;
    private int last;
    /**
     * Returned elements from slot 0 on that a remove may move up into a slot still ahead; null until a remove
     * in a cluster that wraps around the table end.
     */
    private Set<Object> returnedBeforeWrap;

    private SetIterator() {
      this.table = CompactHashSet.this.table;
      this.last = NONE;
      this.index = NONE;
      // Moves to the first occupied slot, so hasNext only has to test index >= 0; NONE + 1 starts
      // the scan at slot 0.
      advanceToNextIndex();
    }

    private void checkForCoModification() {
      if (table != CompactHashSet.this.table) {
        throw new ConcurrentModificationException();
      }
    }

    @Override
    public boolean hasNext() {
      return index >= 0;
    }

    @Override
    public E next() {
      checkForCoModification();
      if (index < 0) {
        throw new NoSuchElementException();
      }
      last = index;
      final Object result = table[index];
      advanceToNextIndex();
      return unwrapNull(result);
    }

    private void advanceToNextIndex() {
      index++;
      final Object[] t = table;
      while (index < t.length) {
        final Object o = t[index];
        if (o != null && (returnedBeforeWrap == null || !returnedBeforeWrap.contains(o))) {
          return;
        }
        index++;
      }
      index = NONE;
    }

    @Override
    public void remove() {
      checkForCoModification();
      if (last < 0) {
        throw new IllegalStateException();
      }
      // A cluster that wraps around the table end goes on at slot 0, whose elements were returned
      // already; filling the hole may move one of them up to a slot at or after last, where it is skipped.
      if (table[table.length - 1] != null) {
        if (returnedBeforeWrap == null) {
          returnedBeforeWrap = new HashSet<>();
        }
        for (int i = 0; i < last && table[i] != null; i++) {
          returnedBeforeWrap.add(table[i]);
        }
      }
      // Removing without resizing keeps the same table array, so this iterator's snapshot stays
      // valid.
      internalRemoveIndexWithoutResizing(last);
      // an element may have been moved into the freed slot; visit that slot again
      if (table[last] != null) {
        index = last - 1;
        advanceToNextIndex();
      }
      last = NONE;
    }
  }

  // ========================================================
  // D E B U G
  // ========================================================

  @Override
  public String toDebugString() {
    return toString();
  }

}
