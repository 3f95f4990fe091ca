/*
 * Checks the async helpers that wrap Future.get and CyclicBarrier.await into unchecked exceptions.
 * Results come back as they are and task failures come back as ExecutionRuntimeException with the
 * original cause. Timeouts come back as TimeoutRuntimeException and interruptions as
 * InterruptedRuntimeException. A single-thread executor runs the other side of each wait and is
 * shut down after every test. The last test starts a child JVM to read the default timeout while a
 * debugger agent is loaded.
 */
package com.vector.davinci.util.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.davinci.util.exceptions.InterruptedRuntimeException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AsyncUtilTest
{
    /**
     * One worker thread is enough, since at most one task runs against the test thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    @AfterEach
    void shutdown()
    {
        // shutdownNow also interrupts a task that is still blocked, for example on a barrier, so
        // no worker keeps waiting after the test.
        executor.shutdownNow();
    }
    
    @Test
    void futureGetReturnsTheResult()
    {
        assertEquals("done", AsyncUtil.futureGet(executor.submit(() -> "done")));
    }
    
    @Test
    void futureGetPassesTheTaskFailureOnAsCause()
    {
        IOException failure = new IOException("disk gone");
        Future<Object> future = executor.submit(() -> {
            throw failure;
        });
        
        ExecutionRuntimeException ex =
            assertThrows(ExecutionRuntimeException.class, () -> AsyncUtil.futureGet(future, 1, TimeUnit.MINUTES));
        
        assertSame(failure, ex.getCause());
        // The message must carry the cause's text, not only wrap the cause.
        assertTrue(ex.getMessage().contains("disk gone"));
    }
    
    @Test
    void futureGetTimesOut()
    {
        TimeoutRuntimeException ex = assertThrows(TimeoutRuntimeException.class,
            () -> AsyncUtil.futureGet(new CompletableFuture<>(), 20, TimeUnit.MILLISECONDS));
        
        // The message names the amount and the TimeUnit constant as they were given, here 20 and
        // MILLISECONDS.
        assertEquals("Timed out after 20 MILLISECONDS.", ex.getMessage());
    }
    
    @Test
    void futureGetOfAnInterruptedThreadThrowsInterruptedRuntimeException()
    {
        // The interrupt flag is set before the call, so the wait fails at once instead of blocking
        // on a future that never completes.
        Thread.currentThread().interrupt();
        try
        {
            InterruptedRuntimeException ex = assertThrows(InterruptedRuntimeException.class,
                () -> AsyncUtil.futureGet(new CompletableFuture<>()));
            assertInstanceOf(InterruptedException.class, ex.getCause());
        }
        finally
        {
            // Clears the flag so it does not leak into later tests on this thread.
            Thread.interrupted();
        }
    }
    
    @Test
    void barrierAwaitReturnsTheArrivalIndex() throws Exception
    {
        CyclicBarrier barrier = new CyclicBarrier(2);
        Future<Integer> other = executor.submit(() -> AsyncUtil.barrierAwait(barrier));
        
        int mine = AsyncUtil.barrierAwait(barrier, 1, TimeUnit.MINUTES);
        
        // With two parties the arrival indexes are 1 and 0 in some order, so their sum is 1
        // whichever thread arrives first.
        assertEquals(1, mine + other.get());
    }
    
    @Test
    void barrierAwaitOnABrokenBarrierThrowsExecutionRuntimeException()
    {
        CyclicBarrier barrier = new CyclicBarrier(2);
        Thread.currentThread().interrupt();
        // Interrupting this await breaks the barrier, so the next await fails with
        // BrokenBarrierException as cause even though no other party has arrived.
        assertThrows(InterruptedRuntimeException.class, () -> AsyncUtil.barrierAwait(barrier));
        
        ExecutionRuntimeException ex = assertThrows(ExecutionRuntimeException.class,
            () -> AsyncUtil.barrierAwait(barrier, 1, TimeUnit.SECONDS));
        
        assertInstanceOf(BrokenBarrierException.class, ex.getCause());
    }
    
    @Test
    void barrierAwaitTimesOut()
    {
        // No other party reaches the two-party barrier, so the wait can end only by the 20 ms
        // timeout.
        assertThrows(TimeoutRuntimeException.class,
            () -> AsyncUtil.barrierAwait(new CyclicBarrier(2), 20, TimeUnit.MILLISECONDS));
    }
    
    @Test
    void defaultTimeoutIsUnlimitedUnderADebugger() throws Exception
    {
        // The child JVM loads a JDWP agent on a free port (address 0) with suspend=n, so it runs
        // without waiting for a debugger to attach; it inherits the test class path.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0", "-cp",
            System.getProperty("java.class.path"), PrintDefaultTimeout.class.getName()).start();
        
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String printed = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        
        assertEquals(0, child.waitFor());
        // endsWith tolerates the listening line that the JDWP agent prints first.
        assertTrue(printed.endsWith(Integer.MAX_VALUE + " MINUTES"), printed);
    }
    
    /**
     * Entry point of the child JVM; it prints only the two default timeout fields for the parent
     * to compare.
     */
    static class PrintDefaultTimeout
    {
        public static void main(String[] args)
        {
            System.out.print(AsyncUtil.TIMEOUT_M + " " + AsyncUtil.TIMEOUT_UNIT);
        }
    }
}
