/*
 * Checks that InterruptedRuntimeException accepts only causes whose root is an
 * InterruptedException. It also covers how the static helpers rethrow an interruption or restore
 * it on the thread. Several tests set the interrupt flag, so the flag is cleared after each test.
 */
package com.vector.davinci.util.exceptions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InterruptedRuntimeExceptionTest {

    @AfterEach
    void clearInterrupt() {
        // Thread.interrupted clears the flag, so one test's interrupt does not reach the next
        // test.
        Thread.interrupted();
    }

    @Test
    void onlyARootInterruptedExceptionIsAcceptedAsCause() {
        InterruptedException root = new InterruptedException();

        // The root is found through a wrapping IOException as well as when passed directly.
        assertSame(root, new InterruptedRuntimeException(new IOException(root)).getInterruptedException());
        assertSame(root, new InterruptedRuntimeException(root).getInterruptedException());
        // Without a cause, an InterruptedException is still provided.
        assertNotNull(new InterruptedRuntimeException().getInterruptedException());
        // A chain ending in something other than an InterruptedException is refused.
        assertThrows(IllegalArgumentException.class, () -> new InterruptedRuntimeException(new IOException()));
    }

    @Test
    void propagateConvertsOnlyInterruptions() {
        InterruptedRuntimeException existing = new InterruptedRuntimeException();
        InterruptedException interrupted = new InterruptedException();

        // An existing InterruptedRuntimeException is thrown as it is and a bare
        // InterruptedException becomes the cause. Anything else is refused, even when it wraps an
        // interruption.
        assertSame(existing, assertThrows(InterruptedRuntimeException.class,
                () -> InterruptedRuntimeException.propagate(existing)));
        assertSame(interrupted, assertThrows(InterruptedRuntimeException.class,
                () -> InterruptedRuntimeException.propagate(interrupted)).getCause());
        assertThrows(IllegalArgumentException.class,
                () -> InterruptedRuntimeException.propagate(new IOException(interrupted)));
    }

    @Test
    void rootCauseInterruptionIsRethrownOrSetOnTheThread() {
        IOException wrapped = new IOException(new InterruptedException());

        // Here the whole wrapping IOException becomes the cause, not just its root; an exception
        // without an interruption root returns normally.
        assertSame(wrapped, assertThrows(InterruptedRuntimeException.class,
                () -> InterruptedRuntimeException.throwExceptionIfRootCauseWasInterruptedException(wrapped)).getCause());
        InterruptedRuntimeException.throwExceptionIfRootCauseWasInterruptedException(new IOException());

        // Only a root interruption sets the flag, and the return value tells whether it was set.
        assertFalse(InterruptedRuntimeException.ifRootCauseIsInterruptedExceptionInterruptCurrentThread(new IOException()));
        assertFalse(Thread.currentThread().isInterrupted());
        assertTrue(InterruptedRuntimeException.ifRootCauseIsInterruptedExceptionInterruptCurrentThread(wrapped));
        assertTrue(Thread.currentThread().isInterrupted());
    }

    @Test
    void checkThreadInterruptedKeepsTheFlag() {
        // Without the flag set, this returns normally.
        InterruptedRuntimeException.checkThreadInterruptedAndThrowInterruptedRuntimeException();

        Thread.currentThread().interrupt();
        assertThrows(InterruptedRuntimeException.class,
                InterruptedRuntimeException::checkThreadInterruptedAndThrowInterruptedRuntimeException);
        // Unlike Thread.interrupted, the check leaves the flag set after throwing.
        assertTrue(Thread.currentThread().isInterrupted());
    }
}
