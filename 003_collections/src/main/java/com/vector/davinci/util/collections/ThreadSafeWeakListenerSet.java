package com.vector.davinci.util.collections;

import com.google.common.collect.ImmutableSet;
import com.vector.davinci.util.exceptions.InterruptedRuntimeException;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds an internal set of weak references (i.e. will not hold listeners in memory)
 *
 * This class is thread safe as long as the user passes in consumers that are thread safe Make sure
 * that the lambda code does not have stale references to dangling state.
 *
 * It is important that you pass in only a lambda expression that does not hold state.
 */
public final class ThreadSafeWeakListenerSet<T> {
    private static final Logger logger = LoggerFactory.getLogger(ThreadSafeWeakListenerSet.class);
    @GuardedBy("this")
    private final Set<HashableIdentityWeakReference<T>> listenerSet =
            new LinkedHashSet<>();

    /**
     * Rebuilt lazily by getListeners and cleared on every change. Volatile lets readers skip the
     * lock when it is set.
     */
    @GuardedBy("this")
    private volatile ImmutableSet<WeakReference<T>> immutableListenerSetCache;

    public boolean addListener(final T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        synchronized (this) {
            // The cache is cleared before the change, so the next getListeners call builds a new
            // copy.
            clearCache();
            try {
                // Equality is by referent identity, so adding the same instance again returns
                // false.
                return listenerSet.add(new HashableIdentityWeakReference<T>(listener));
            } finally {
                /**
                 * Remove any un-referenced listeners
                 */
                purgeSet();
            }
        }
    }

    public boolean removeListener(final T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        synchronized (this) {
            clearCache();
            try {
                // A new reference to the same instance matches the stored one by identity.
                return listenerSet.remove(new HashableIdentityWeakReference<T>(listener));
            } finally {
                /**
                 * Remove any un-referenced listeners
                 */
                purgeSet();
            }
        }
    }

    private void clearCache() {
        this.immutableListenerSetCache = null;
    }

    public Set<WeakReference<T>> getListeners() {
        // Fast path with no lock. The double check below builds the copy only once per change.
        ImmutableSet<WeakReference<T>> set = immutableListenerSetCache;
        if (set != null) {
            return set;
        }
        synchronized (this) {
            if (immutableListenerSetCache != null) {
                return immutableListenerSetCache;
            }
            /**
             * Copy immutably
             */
            immutableListenerSetCache = ImmutableSet.copyOf(listenerSet);
            return immutableListenerSetCache;
        }
    }

    public void notifyAllListener(final Consumer<T> code) {
        // Iterates over an immutable copy, so listeners may add or remove listeners while being
        // notified.
        for (WeakReference<T> ref : getListeners()) {
            T listenerInst = ref.get();
            if (listenerInst == null) {
                continue;
            }
            try {
                code.accept(listenerInst);
            } catch (RuntimeException ex) {
                // Interruption is passed on to the caller. Other runtime exceptions are logged,
                // and the remaining listeners are still notified.
                InterruptedRuntimeException.throwExceptionIfRootCauseWasInterruptedException(ex);
                logger.warn(ex.getMessage(), ex);
            }
        }
    }

    private static final class HashableIdentityWeakReference<U> extends WeakReference<U> {
        private final int hashCode;

        HashableIdentityWeakReference(final U referent) {
            super(referent);
            // The identity hash is taken once while the referent is alive, so it stays stable
            // after collection and matches the identity equality below.
            this.hashCode = System.identityHashCode(referent);
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof HashableIdentityWeakReference<?>)) {
                return false;
            }
            /**
             * Not hashCode but referential equality
             */
            U referent = super.get();
            Object other = ((HashableIdentityWeakReference<?>) obj).get();
            if (referent == null) {
                // Two cleared references count as equal. purgeSet removes them anyway.
                return other == null;
            }
            return referent == other;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            String hashStr = "[hashCode=" + hashCode + "] ";
            Object referent = super.get();
            if (referent == null) {
                return hashStr + "<referent was garbage collected>";
            }
            return hashStr + referent;
        }
    }

    @GuardedBy("this")
    private void purgeSet() {
        Iterator<HashableIdentityWeakReference<T>> iterator = listenerSet.iterator();
        while (iterator.hasNext()) {
            WeakReference<T> weakReference = iterator.next();
            if (weakReference.get() == null) {
                iterator.remove();
            }

        }
    }

    @Override
    public String toString() {
        return "ThreadSafeWeakListenerSet" + listenerSet;
    }

}
