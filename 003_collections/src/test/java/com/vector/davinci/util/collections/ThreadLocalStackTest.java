/*
 * Checks ThreadLocalStack, a per-thread stack that returns the pushed value and can only be popped
 * by naming its current top. It also checks snapshots taken top first, lookup and removal by
 * equality, and that another thread sees its own empty stack.
 */
package com.vector.davinci.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ThreadLocalStackTest {

    @Test
    void valuesArePushedAndPoppedPerThread() throws Exception {
        ThreadLocalStack<String> stack = new ThreadLocalStack<>();
        String outer = stack.push("outer");
        String inner = stack.push("inner");

        assertEquals("inner", stack.peek());
        assertEquals(List.of("inner", "outer"), stack.stackSnapshot());
        // The task runs on another thread, which sees an empty stack even though this thread
        // pushed two values.
        assertTrue(CompletableFuture.supplyAsync(stack::isEmpty).get());

        // Popping outer while inner is still on top throws.
        assertThrows(IllegalStateException.class, () -> stack.pop(outer));
        stack.pop(inner);
        assertTrue(stack.contains("outer"));
        stack.pop(outer);

        assertTrue(stack.isEmpty());
        assertNull(stack.peek());
        assertThrows(IllegalStateException.class, () -> stack.pop(outer));
        // Null cannot be pushed.
        assertThrows(NullPointerException.class, () -> stack.push(null));
    }

    @Test
    void lastOccurrenceIsRemovedByEquality() {
        ThreadLocalStack<String> stack = new ThreadLocalStack<>();
        stack.push("a");
        stack.push("b");
        stack.push("a");

        // Equality is enough, so a new String matches. The most recently pushed "a" is removed,
        // which leaves "b" on top.
        assertTrue(stack.removeLastOccurrence(new String("a")));
        assertEquals(List.of("b", "a"), stack.stackSnapshot());
        assertFalse(new ThreadLocalStack<String>().removeLastOccurrence("a"));
    }
}
