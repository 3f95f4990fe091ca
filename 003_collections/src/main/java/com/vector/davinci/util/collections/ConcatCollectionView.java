/*
 * Presents several collections, in order, as one collection without copying their elements. The
 * collections are held in an array that addCollection replaces by a longer copy under the instance
 * lock and publishes through a volatile field, so readers never see a half-built array. iterator
 * and spliterator each capture the array current at the call, and later additions do not reach
 * them, while the elements of the underlying collections are read live. size and isEmpty ask each
 * underlying collection in turn.
 */
package com.vector.davinci.util.collections;

import com.google.common.base.Preconditions;
import com.vector.davinci.util.base.VUtil;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * View of multiple collections available as a single collection.
 * Adding a collection to this view does not copy the underlying collections.
 */
@ThreadSafe
public final class ConcatCollectionView<E> extends AbstractCollection<E> implements IConcatView<E> {

  /**
   * Shared by every empty view; addCollection never writes into it because it copies before
   * appending.
   */
  private static final Collection<?>[] EMPTY = new Collection<?>[0];

  /**
   * Replaced as a whole on each addition; volatile lets readers that take no lock see the newest
   * array.
   */
  @GuardedBy("this")
  private volatile Collection<? extends E>[] collections;

  private ConcatCollectionView(final Collection<? extends E>[] collections) {
    this.collections = Preconditions.checkNotNull(collections);
  }

  // ========================================================
  // C L A S S   I N T E R F A C E
  // ========================================================

  /**
   * Uses the given array directly without copying it. Prefer {@link #ofCollection(Collection)}.
   */
  @SafeVarargs
  public static <E> ConcatCollectionView<E> ofUnsafe(final Collection<? extends E>... collections) {
    // Changes the caller later makes to the array show through this view.
    return new ConcatCollectionView<>(collections);
  }

  public static <E> ConcatCollectionView<E> of() {
    return new ConcatCollectionView<E>(VUtil.uncheckedCast(EMPTY));
  }

  public static <E> ConcatCollectionView<E> ofCollection(final Collection<? extends Collection<? extends E>> collections) {
    // toArray copies the references, so later changes to the outer collection do not affect this
    // view.
    return new ConcatCollectionView<E>(VUtil.uncheckedCast(collections.toArray(new Collection<?>[0])));
  }

  public static <E> ConcatCollectionView<E> of(final Collection<? extends E> c1) {
    return new ConcatCollectionView<>(VUtil.uncheckedCast(new Collection<?>[] { c1 }));
  }

  public static <E> ConcatCollectionView<E> of(final Collection<? extends E> c1, final Collection<? extends E> c2) {
    return new ConcatCollectionView<>(VUtil.uncheckedCast(new Collection<?>[] { c1, c2 }));
  }

  public static <E> ConcatCollectionView<E> of(final Collection<? extends E> c1, final Collection<? extends E> c2, final Collection<? extends E> c3) {
    return new ConcatCollectionView<>(VUtil.uncheckedCast(new Collection<?>[] { c1, c2, c3 }));
  }

  public static <E> ConcatCollectionView<E> of(final Collection<? extends E> c1, final Collection<? extends E> c2, final Collection<? extends E> c3, final Collection<? extends E> c4) {
    return new ConcatCollectionView<>(VUtil.uncheckedCast(new Collection<?>[] { c1, c2, c3, c4 }));
  }

  public void addCollection(final Collection<? extends E> coll) {
    Preconditions.checkNotNull(coll);
    // Prevents adding the view to itself, which would make size and iteration recurse into this
    // view without end.
    Preconditions.checkArgument(coll != this);
    synchronized (this) {
      final Collection<? extends E>[] old = collections;
      // Copy-on-write: the old array stays intact for iterators and spliterators that already hold
      // it.
      final Collection<? extends E>[] newColl = VUtil.uncheckedCast(Arrays.copyOf(old, old.length + 1, Collection[].class));
      newColl[old.length] = coll;
      this.collections = newColl;
    }
  }

  @Override
  public Collection<? extends Collection<? extends E>> getUnderlyingCollections() {
    // Fixed-size list over the array of the moment; collections added later do not appear in it.
    return Arrays.asList(collections);
  }

  // ========================================================
  // I T E R A T O R
  // ========================================================

  @Override
  public Iterator<E> iterator() {
    return new ConcatCollectionIterator<E>(collections);
  }

  // ========================================================
  // S P L I T E R A T O R
  // ========================================================

  @Override
  public Spliterator<E> spliterator() {
    return new ConcatSpliterator<>(collections);
  }

  /**
   * Covers the collections from index up to fence; it, when set, is the spliterator of
   * collectionArray[index]. The size estimate is Long.MAX_VALUE with no characteristics, since no
   * total is computed.
   */
  @NotThreadSafe
  static class ConcatSpliterator<E> extends Spliterators.AbstractSpliterator<E> {

    private final Collection<? extends E>[] collectionArray;
    private Spliterator<E> it;
    private int index;
    private final int fence;

    ConcatSpliterator(final Collection<? extends E>[] collectionArray) {
      this(collectionArray, null, 0, collectionArray.length);
    }

    private ConcatSpliterator(final Collection<? extends E>[] collectionArray, final Spliterator<E> it, final int index, final int fence) {
      super(Long.MAX_VALUE, 0);
      this.collectionArray = collectionArray;
      this.it = it;
      this.index = index;
      this.fence = fence;
    }

    @Override
    public Spliterator<E> trySplit() {
      final int lo = index;
      // Halves the range of collections: with index 0 and fence 4, mid is 2, the returned part
      // takes collections 0 and 1 together with any spliterator already opened on collection 0,
      // and this one keeps 2 and 3. Once one collection is left, as with index 3 and fence 4, the
      // split is handed to that collection's own spliterator.
      final int mid = (lo + fence) >>> 1;
      if (lo >= mid) {
        // NOTE: Split off the sub-spliterator
        final Spliterator<E> split = getOrCreateSplit();
        if (split != null) {
          return split.trySplit();
        }
        return null;
      }
      final ConcatSpliterator<E> split = new ConcatSpliterator<>(collectionArray, it, lo, mid);
      // It belonged to collection lo, which is no longer in this range; collection mid's
      // spliterator is opened lazily when needed.
      it = null; // handed over to the split
      index = mid;
      return split;
    }

    /**
     * Opens the current collection's spliterator on first use; null once no collections remain.
     */
    private Spliterator<E> getOrCreateSplit() {
      if (it != null) {
        return it;
      }
      if (index >= fence) {
        return null;
      }
      it = createSpliteratorFromIndex();
      return it;
    }

    private Spliterator<E> createSpliteratorFromIndex() {
      return VUtil.uncheckedCast(collectionArray[index].spliterator());
    }

    @Override
    public boolean tryAdvance(final Consumer<? super E> action) {
      if (action == null) {
        throw new NullPointerException();
      }
      // Moves to the next collection each time the current spliterator is exhausted, so empty
      // collections in the middle are passed over; after the last one index equals fence and later
      // calls return false.
      while (index >= 0 && index < fence) {
        final Spliterator<? extends E> split = getOrCreateSplit();
        if (split == null || split.tryAdvance(action)) {
          return true;
        } else {
          index++;
          if (index < fence) {
            // NOTE: the current split is exhausted, continue with the next collection
            it = createSpliteratorFromIndex();
          }
        }
      }
      return false;
    }
  }

  // ========================================================
  // S I Z E
  // ========================================================

  @Override
  public int size() {
    return size(collections);
  }

  @Override
  public boolean isEmpty() {
    return isEmpty(collections);
  }

  /**
   * Asks every collection for its size at each call, so the sum follows changes to them.
   */
  static int size(final Collection<?>[] col) {
    int s = 0;
    for (int x = 0; x < col.length; x++) {
      s += col[x].size();
    }
    return s;
  }

  /**
   * Returns false at the first collection that has elements.
   */
  static boolean isEmpty(final Collection<?>[] col) {
    for (int x = 0; x < col.length; x++) {
      if (col[x].size() > 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Walks the collections in array order, opening each one's iterator only when the previous one
   * runs dry.
   */
  @NotThreadSafe
  final static class ConcatCollectionIterator<E> implements Iterator<E> {

    private final Collection<? extends E>[] collectionArray;
    /**
     * Index of the next collection whose iterator is not yet open; the constructor opens the first
     * one at once.
     */
    private int nextIdx = 0;
    private Iterator<? extends E> current;
    private Iterator<? extends E> lastReturnedFrom;
    /**
     * Cached answer of prefetchNext; next clears it so the following hasNext checks again.
     */
    private boolean hasNextVal;

    ConcatCollectionIterator(final Collection<? extends E>[] collectionArray) {
      this.collectionArray = collectionArray;
      if (collectionArray.length > 0) {
        this.current = collectionArray[0].iterator();
        this.nextIdx = 1;
      } else {
        this.current = Collections.emptyIterator();
      }
    }

    /**
     * Moves current on to the next collection's iterator until one has elements or none are left,
     * so a run of empty collections is skipped in one call; at the end hasNextVal stays false.
     */
    private void prefetchNext() {
      for (;;) {
        final boolean currentHasNext = current.hasNext();
        if (currentHasNext || collectionArray.length <= nextIdx) {
          hasNextVal = currentHasNext;
          return;
        } else {
          current = collectionArray[nextIdx].iterator();
          nextIdx++;
        }
      }
    }

    @Override
    public boolean hasNext() {
      if (hasNextVal) {
        return true;
      }
      prefetchNext();
      return hasNextVal;
    }

    @Override
    public E next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      final E elem = current.next();
      // Remembered because a later hasNext may move current on to another collection.
      lastReturnedFrom = current;
      hasNextVal = false;
      return elem;
    }

    @Override
    public void remove() {
      // NOTE: Remove through the iterator that returned the last element;
      // hasNext() may already have moved current on to the next collection
      final Iterator<? extends E> it = lastReturnedFrom != null ? lastReturnedFrom : current;
      it.remove();
    }
  }

}
