package com.vector.davinci.util.collections;

import com.google.common.base.Preconditions;
import com.vector.davinci.util.base.VUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A per-thread stack backed by a ThreadLocal deque, exposing the entire stack of the current thread.
 */
@ThreadSafe
public final class ThreadLocalStack<T> {
    /**
     * Each thread lazily gets its own deque. The last element is the top of the stack.
     */
    private final ThreadLocal<Deque<T>> threadData = new ThreadLocal<>();

    public boolean isEmpty() {
        Deque<T> stack = threadData.get();
        if (stack == null) {
            return true;
        }
        return stack.isEmpty();
    }

    public boolean contains(T value) {
        Deque<T> stack = threadData.get();
        if (stack == null) {
            return false;
        }
        return stack.contains(value);
    }

    @Nullable
    public T peek() {
        Deque<T> stack = threadData.get();
        if (stack == null) {
            return null;
        }
        if (stack.isEmpty()) {
            return null;
        }
        // The top of the stack is the last element added.
        return stack.getLast();
    }

    public T push(T newValue) {
        // Nulls are rejected, so a null from peek() always means an empty stack.
        Preconditions.checkNotNull(newValue);
        Deque<T> stack = getOrCreateDeque();
        stack.addLast(newValue);
        return newValue;
    }

    private Deque<T> getOrCreateDeque() {
        Deque<T> stack = threadData.get();
        if (stack == null) {
            stack = new ArrayDeque<T>();
            threadData.set(stack);
        }
        return stack;
    }

    /**
     * pop the last value. We verify that the passed value is the same as the last pushed value. It
     * is an error to call pop on an empty stack.
     */
    public void pop(@Nonnull T value) {
        Deque<T> stack = threadData.get();
        // if we try to pop an empty stack, raise
        Preconditions.checkState(stack != null);
        Preconditions.checkState(!stack.isEmpty());
        T last = stack.getLast();
        // verify that the user passed value matches that last pushed as expected
        Preconditions.checkState(last == value);
        stack.removeLast();
        if (stack.isEmpty()) {
            // Dropping the empty deque keeps a finished thread from holding it. The other methods
            // treat a missing deque as an empty stack.
            threadData.remove();
        }
    }

    /**
     * remove the last occurrence matching the argument.
     */
    public boolean removeLastOccurrence(T value) {
        Deque<T> stack = threadData.get();
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // Unlike pop, this matches with equals and may remove an entry below the top.
        return stack.removeLastOccurrence(value);
    }

    public Deque<T> getDeque() {
        // Returns the live deque and creates one if needed. Changes made through it change the
        // stack.
        return getOrCreateDeque();
    }

    public List<T> stackSnapshot() {
        Deque<T> stack = threadData.get();
        if (stack == null) {
            return Collections.emptyList();
        } else {
            List<T> stackSnapshot = new ArrayList<T>(stack);
            // Reversed so that index 0 is the top of the stack.
            Collections.reverse(stackSnapshot);
            return stackSnapshot;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ThreadLocalStack [StackSnapshot of Thread");
        // Only the calling thread's stack is shown.
        builder.append(Thread.currentThread().getName());
        builder.append(" = ").append(VUtil.NL);
        builder.append(stackSnapshot());
        builder.append("]");
        return builder.toString();
    }

}
