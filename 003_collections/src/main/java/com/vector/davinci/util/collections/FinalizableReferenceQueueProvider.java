package com.vector.davinci.util.collections;

import com.google.common.base.FinalizableReferenceQueue;

/**
 * There is no point in having multiple of this.
 *
 */
public final class FinalizableReferenceQueueProvider {
    /**
     * One shared queue for all users, so its cleanup thread is started only once.
     */
    private static final FinalizableReferenceQueue refQueue = new FinalizableReferenceQueue();

    private FinalizableReferenceQueueProvider() {
    }

    public static FinalizableReferenceQueue getQueue() {
        return refQueue;
    }
}
