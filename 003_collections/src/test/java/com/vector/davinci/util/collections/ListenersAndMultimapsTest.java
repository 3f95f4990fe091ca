/*
 * Checks how ThreadSafeWeakListenerSet adds, removes and notifies listeners, and how the singleton
 * multimaps behave. A listener's ordinary exception must not stop the other listeners, while an
 * InterruptedRuntimeException must reach the caller. The listener tests keep each lambda in a
 * local variable, which holds it strongly for the whole test.
 */
package com.vector.davinci.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.SetMultimap;
import com.vector.davinci.util.exceptions.InterruptedRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ListenersAndMultimapsTest {

    @Test
    void allListenersAreNotifiedEvenAfterOneThrows() {
        ThreadSafeWeakListenerSet<Consumer<String>> listeners = new ThreadSafeWeakListenerSet<>();
        List<String> calls = new ArrayList<>();
        Consumer<String> failing = s -> {
            throw new IllegalStateException("listener failed");
        };
        Consumer<String> recording = calls::add;

        assertTrue(listeners.addListener(failing));
        assertTrue(listeners.addListener(recording));
        // Adding a listener that is already present returns false and adds nothing.
        assertFalse(listeners.addListener(recording));

        // The failing listener throws, yet the recording one still gets the event, and
        // notifyAllListener itself does not throw.
        listeners.notifyAllListener(l -> l.accept("event"));

        assertEquals(List.of("event"), calls);
        assertTrue(listeners.removeListener(failing));
        assertEquals(1, listeners.getListeners().size());
        // A null listener is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> listeners.addListener(null));
    }

    @Test
    void interruptionOfAListenerReachesTheCaller() {
        ThreadSafeWeakListenerSet<Runnable> listeners = new ThreadSafeWeakListenerSet<>();
        List<String> calls = new ArrayList<>();
        Runnable interrupted = () -> {
            throw new InterruptedRuntimeException();
        };
        Runnable later = () -> calls.add("later");
        listeners.addListener(interrupted);
        listeners.addListener(later);

        // The interruption is rethrown to the caller, and the later listener is never called.
        assertThrows(InterruptedRuntimeException.class, () -> listeners.notifyAllListener(Runnable::run));
        assertEquals(List.of(), calls);
    }

    @SuppressWarnings("deprecation")
    @Test
    void singletonMultimapsHoldOneEntry() {
        // The list singleton is typed as Guava's ImmutableListMultimap.
        ImmutableListMultimap<String, Integer> list = SingletonListMultimap.of("k", 1);
        SetMultimap<String, Integer> set = SingletonSetMultimap.of("k", 1);

        assertEquals(List.of(1), list.get("k"));
        assertEquals(1, set.size());
        assertTrue(set.containsEntry("k", 1));
        // The set singleton rejects changes.
        assertThrows(UnsupportedOperationException.class, () -> set.put("k", 2));
    }
}
