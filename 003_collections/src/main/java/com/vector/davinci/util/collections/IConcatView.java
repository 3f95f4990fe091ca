package com.vector.davinci.util.collections;

import java.util.Collection;

/**
 * Mixin interface for the concat views.
 */
public interface IConcatView<E> {
    /**
     * The collections the view reads through, in concatenation order.
     */
    Collection<? extends Collection<? extends E>> getUnderlyingCollections();
}
