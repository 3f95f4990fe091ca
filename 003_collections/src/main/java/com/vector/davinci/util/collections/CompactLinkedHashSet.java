/*
 * Keeps a set's elements in the inherited hash table `table` and adds insertion order through one
 * int array, indexTable. Its first table.length entries map each hash slot to that element's
 * iteration index, and the rest form the iteration table, which maps each iteration index back to
 * a hash slot; NO_ITERATION_ELEMENT marks an empty entry in either half. The overridden hooks keep
 * both directions in step whenever an element is inserted, removed, moved between slots or
 * rehashed. Removals leave holes that are counted and closed by compaction on a later insert,
 * while a rehash copies elements over in iteration order with fresh consecutive indexes.
 */
package com.vector.davinci.util.collections;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Verify;
import com.vector.davinci.util.base.IDebuggable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collector;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class CompactLinkedHashSet<E> extends AbstractClosedHashSet<E> implements IDebuggable, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Installed by clear so that no iteration entries survive it.
   */
  private static final int[] EMPTY_INDEX_TABLE = new int[0];

  /**
   * Marks an empty entry in both halves of indexTable: a hash slot with no element, or an
   * iteration position that is a hole or not yet used.
   */
  @VisibleForTesting
  static final int NO_ITERATION_ELEMENT = -1;

  /**
   * Hash-slot half first, iteration half after it: a capacity of 16 gives 16 + 13 = 29 entries,
   * with iteration index i stored at position 16 + i.
   */
  private transient int[] indexTable;
  /**
   * Number of holes left in the iteration table by removals.
   *
   * A removal just sets the slot in the iteration table to -1 and keeps
   * the iteration indexes of the other elements. When a new element would be
   * inserted beyond the end of the iteration table, the iteration table gets
   * compacted and the holes are closed.
   */
  private transient int removedElements = 0;

  // =========================================================
  // CLASS INTERFACE
  // =========================================================

  public static <E> Collector<E, CompactLinkedHashSet<E>, CompactLinkedHashSet<E>> toCompactLinkedHashSet() {
    return new AbstractClosedHashSet.SetCollector<>(CompactLinkedHashSet::new, true);
  }

  // =========================================================
  // CONSTRUCTORS
  // =========================================================

  public CompactLinkedHashSet() {
  }

  public CompactLinkedHashSet(final int initialExpectedSize) {
    super(initialExpectedSize);
    initTables(this.initialExpectedSize);
  }

  public CompactLinkedHashSet(final Collection<? extends E> c) {
    addAll(c);
  }

  @Override
  protected void initTables(int expectedSize) {
    final int newCapacity = calculateCapacity(expectedSize);
    verifyPositiveNumber(newCapacity);
    table = new Object[newCapacity];
    // Roughly three quarters of the slot count plus one, so 16 slots get 13 iteration entries; an
    // insert that would run past the end compacts the holes instead of growing this part.
    int iterationTableCapacity = newCapacity * 3 /4 + 1;
    verifyPositiveNumber(iterationTableCapacity);
    indexTable = new int[newCapacity + iterationTableCapacity];
    // Every entry starts empty; insertElementIntoTableSlot checks that the target iteration entry
    // is still NO_ITERATION_ELEMENT.
    Arrays.fill(indexTable, NO_ITERATION_ELEMENT);
  }

  /**
   * Returns 0 while the hash table has no slots, and otherwise the length of the part of
   * indexTable after the hash-slot half.
   */
  private int iterationTableLength() {
    if (table.length == 0) {
      return 0;
    }
    return indexTable.length - table.length;
  }

  @Override
  public void clear() {
    super.clear();
    // The iteration entries go too, and the hole count restarts because no holes are left to
    // close.
    indexTable = EMPTY_INDEX_TABLE;
    removedElements = 0;
  }

  private static int iterationIndexToUnderlyingIndex(int index, int tableLength) {
    // Stops the empty marker from being used as a position; tableLength + -1 would otherwise
    // quietly read the last hash-slot entry.
    Verify.verify(index != NO_ITERATION_ELEMENT);
    return tableLength + index;
  }

  private int hashIndexByIterationIndex(int index) {
    return hashIndexByIterationIndex(indexTable, index, table.length);
  }

  /**
   * The static forms take the array and length explicitly so compaction and rehashing can work on
   * an indexTable other than the current one.
   */
  private static int hashIndexByIterationIndex(int[] indexTable, int index, int tableLength) {
    final int i = iterationIndexToUnderlyingIndex(index, tableLength);
    return indexTable[i];
  }

  private void setHashIndexByInsertionIndex(int insertionIndex, int newHashIndex) {
    setHashIndexByInsertionIndex(indexTable, insertionIndex, newHashIndex, table.length);
  }

  private static void setHashIndexByInsertionIndex(int[] indexTable, int insertionIndex, int newHashIndex, int tableLength) {
    indexTable[iterationIndexToUnderlyingIndex(insertionIndex, tableLength)] = newHashIndex;
  }

  @Override
  protected final void insertElementIntoTableSlot(int tableIndex, Object e) {
    // Position among live elements, taken as size - 1; the holes left by removals are added on top
    // by insertionIndexForNewElement.
    int insertionIndexWithoutOffset = size - 1;
    table[tableIndex] = e;
    int insertionIndex = insertionIndexForNewElement(insertionIndexWithoutOffset);
    // The chosen iteration entry must still be empty; if the hole count has drifted from the
    // table, an AssertionError is thrown here.
    verify(hashIndexByIterationIndex(insertionIndex), NO_ITERATION_ELEMENT);
    setHashIndexByInsertionIndex(insertionIndex, tableIndex);
    // Reverse link: the hash slot remembers its iteration index, so removal and slot moves find
    // the iteration entry in one step.
    indexTable[tableIndex] = insertionIndex;
  }

  /**
   * Appends after every used entry, holes included: with 13 iteration entries, a position of 10
   * and 3 holes gives 13, which does not fit, so the table is compacted and the element goes to
   * 10, right after the 10 live entries compaction packs to the front.
   */
  private int insertionIndexForNewElement(int insertionIndexWithoutOffset) {
    final int insertionIndex = insertionIndexWithoutOffset + this.removedElements;
    int iterationTableLength = iterationTableLength();
    if (iterationTableLength > 0 && insertionIndex >= iterationTableLength) {
      compactIterationTable();
      return insertionIndexWithoutOffset;
    }
    return insertionIndex;

  }

  private void compactIterationTable() {
    compactIterationTableInternal(iterationTableLength(), table.length, indexTable, removedElements);
    // After packing no holes are left, so the count starts again from zero.
    this.removedElements = 0;
  }

  /**
   * Slides each live iteration entry down over the holes in front of it, keeping their order and
   * rewriting each moved element's reverse link in the hash-slot half. With 2 holes, [a, -, b, -,
   * c, -] becomes [a, b, c, -, -, -]; the scan stops at the third empty entry, one more than
   * removedElements, because everything from there on is unused.
   */
  @VisibleForTesting 
  static void compactIterationTableInternal(int iterationTableLength, int tableLength, int[] indexTable, int removedElements) {
    verifyPositiveNumber(removedElements);

    // Starts at 1 because the first hole, found by the loop below, is already counted.
    int nrOfFilledHoles = 1;
    int holeIdx = -1;
    // Find the first hole
    for (int i = 0; i < iterationTableLength; i++) {
      int hashIndexToMove = hashIndexByIterationIndex(indexTable, i, tableLength);
      if (hashIndexToMove == NO_ITERATION_ELEMENT) {
        holeIdx = i;
        break;
      }
    }

    if (holeIdx != -1) {
      for (int i = holeIdx + 1; i < iterationTableLength; i++) {
        int hashIndexToMove = hashIndexByIterationIndex(indexTable, i, tableLength);
        if (hashIndexToMove == NO_ITERATION_ELEMENT) {
          nrOfFilledHoles++;
          if (nrOfFilledHoles > removedElements) {
            // All holes left by removals have been seen
            return;
          }
        } else {
          setHashIndexByInsertionIndex(indexTable, i, NO_ITERATION_ELEMENT, tableLength);
          setHashIndexByInsertionIndex(indexTable, holeIdx, hashIndexToMove, tableLength);
          // The moved element's hash slot now points at its new iteration position.
          indexTable[hashIndexToMove] = holeIdx;
          // The next target is right after the entry just filled, since every entry between it and
          // i is now empty.
          holeIdx++;
        }
      }
    }
  }

  @Override
  protected final Iterator<E> newTableIterator() {
    return new SetIterator();
  }

  @Override
  protected final int addTableElementsToArray(Object[] data) {
    int index = 0;
    // Walks the iteration table in order and skips holes, so the array follows insertion order;
    // each referenced slot must hold an element.
    for (int i = 0; i < iterationTableLength(); i++) {
      final int hashIndex = hashIndexByIterationIndex(i);
      if (hashIndex != NO_ITERATION_ELEMENT) {
        final Object e = table[hashIndex];
        data[index] = unwrapNull(Objects.requireNonNull(e));
        index++;
      }
    }
    return index;
  }

  @Override
  protected final void internalRemoveFromTables(final int hashIndex) {
    table[hashIndex] = null;
    int iterationIndex = indexTable[hashIndex];
    indexTable[hashIndex] = NO_ITERATION_ELEMENT;

    verify(hashIndexByIterationIndex(iterationIndex), hashIndex);
    // Leaves a hole instead of shifting later entries, so the iteration indexes of other elements,
    // and any iterator position, stay valid.
    setHashIndexByInsertionIndex(iterationIndex, NO_ITERATION_ELEMENT);

    // Keep track of the element we removed
    if (iterationIndex < size + removedElements) {
      removedElements++;
    }
  }

  private static void verify(int expected, int actual) {
    if (expected != actual) {
      throw new AssertionError("Expected: " + expected + " == " + actual);
    }
  }

  private static void verifyPositiveNumber(int value) {
    if (value <= 0) {
      throw new AssertionError("Expected to be positive: " + value);
    }
  }

  /**
   * Rebuilds both tables at the new size and reinserts elements in old iteration order with
   * consecutive indexes 0, 1, 2, so holes vanish and the count restarts at zero; old entries [a,
   * -, b] become [a, b]. The loop ends once size elements are copied or the old iteration table
   * runs out.
   */
  @Override
  protected final void copyDataFromOldTablesToNewTables(int expectedSize) {
    final Object[] oldTable = table;
    final int[] oldIndexTable = indexTable;
    final int oldTableLength = oldTable.length;
    // Read before initTables replaces table and indexTable, since it depends on both.
    final int oldIterationTableLength = iterationTableLength();
    this.initTables(expectedSize);
    this.removedElements = 0;
    int i = 0;
    for (int nextFreeIterationIndex = 0; nextFreeIterationIndex < size && i < oldIterationTableLength;) {
      final int hashIndex = hashIndexByIterationIndex(oldIndexTable, i, oldTableLength);
      if (hashIndex == NO_ITERATION_ELEMENT) {
        // If we skip something, do not forget to advance the iteration!
        i++;
        continue;
      }
      Object o = Objects.requireNonNull(oldTable[hashIndex]);
      // The stored object, possibly a wrapped null, is placed as it is at a slot found for the new
      // capacity.
      int newHashIndex = findFreeTablePositionOf(o);
      int newIterationIndex = nextFreeIterationIndex++;
      i++;
      table[newHashIndex] = o;
      setHashIndexByInsertionIndex(newIterationIndex, newHashIndex);
      indexTable[newHashIndex] = newIterationIndex;
    }
  }

  /**
   * Moves an element between hash slots without changing its iteration index, so iteration order
   * and iterator positions survive the move.
   */
  @Override
  protected final void updateTablesForMovedIndex(int newHashIndex, int oldHashIndex) {
    table[newHashIndex] = table[oldHashIndex];
    table[oldHashIndex] = null;
    int iterationIndex = indexTable[oldHashIndex];
    setHashIndexByInsertionIndex(iterationIndex, newHashIndex);
    indexTable[oldHashIndex] = NO_ITERATION_ELEMENT;
    indexTable[newHashIndex] = iterationIndex;
  }

  // ========================================================
  // D E B U G
  // ========================================================

  @Override
  public String toDebugString() {
    return toString();
  }

  /**
   * Walks the iteration table by position; removing through it only turns an entry into a hole,
   * and slot moves keep iteration indexes, so iterIndex stays valid without rescanning.
   */
  private final class SetIterator implements Iterator<E> {

    /**
     * A change is detected only when the set has swapped in a new hash table array, as initTables
     * does.
     */
    private final Object[] coModCheckTable;
    private int iterIndex;
    private int lastIterIndex;

    private SetIterator() {
      this.coModCheckTable = CompactLinkedHashSet.this.table;
      // Nothing returned yet, so remove before next throws IllegalStateException.
      this.lastIterIndex = NO_ITERATION_ELEMENT;
    }

    private void checkForCoModification() {
      if (coModCheckTable != CompactLinkedHashSet.this.table) {
        throw new ConcurrentModificationException();
      }
    }

    @Override
    public boolean hasNext() {
      checkForCoModification();
      // Skips holes before checking the end, so hasNext is true only when a live entry remains.
      advanceToItem();
      return iterIndex < CompactLinkedHashSet.this.iterationTableLength();
    }

    @Override
    public E next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      lastIterIndex = iterIndex;
      iterIndex++;
      final int nextHashIndex = hashIndexByIterationIndex(lastIterIndex);
      return unwrapNull(CompactLinkedHashSet.this.table[nextHashIndex]);
    }

    @Override
    public void remove() {
      checkForCoModification();
      if (lastIterIndex == NO_ITERATION_ELEMENT) {
        throw new IllegalStateException();
      }
      final int lastHashIndex = hashIndexByIterationIndex(lastIterIndex);
      internalRemoveIndexWithoutResizing(lastHashIndex);
      // Cleared so a second remove without a new next throws.
      lastIterIndex = NO_ITERATION_ELEMENT;
    }

    private void advanceToItem() {
      final int indexLength = iterationTableLength();
      while (iterIndex < indexLength) {
        final int nextHashIndex = hashIndexByIterationIndex(iterIndex);
        if (nextHashIndex == NO_ITERATION_ELEMENT) {
          iterIndex++;
        } else {
          return;
        }
      }
    }
  }

}
