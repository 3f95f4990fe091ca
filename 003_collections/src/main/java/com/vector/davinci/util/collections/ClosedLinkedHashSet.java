package com.vector.davinci.util.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Collector;

/**
 * Insertion-ordered closed hash set; a final variant of {@link CompactLinkedHashSet}.
 *
 * <p>This implementation is not synchronized and does not guarantee thread safety.
 *
 * @param <E> the type of the elements
 */
@Deprecated
public final class ClosedLinkedHashSet<E> extends CompactLinkedHashSet<E> implements Serializable {

  private static final long serialVersionUID = 1L;

  public ClosedLinkedHashSet() {
    super();
  }

  public ClosedLinkedHashSet(final int expectedSize) {
    super(expectedSize);
  }

  public ClosedLinkedHashSet(final Collection<? extends E> c) {
    super(c);
  }

  /**
   * Collector whose supplier is the no-argument constructor, so each stream accumulation starts
   * from an empty, insertion-ordered set.
   */
  public static <E> Collector<E, ClosedLinkedHashSet<E>, ClosedLinkedHashSet<E>> toClosedLinkedHashSet() {
    return new AbstractClosedHashSet.SetCollector<>(ClosedLinkedHashSet::new, true);
  }

}
