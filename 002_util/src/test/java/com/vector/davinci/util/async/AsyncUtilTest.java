package com.vector.davinci.util.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.davinci.util.exceptions.InterruptedRuntimeException;

import java.io.IOException;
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
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    @AfterEach
    void shutdown()
    {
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
        assertTrue(ex.getMessage().contains("disk gone"));
    }
    
    @Test
    void futureGetTimesOut()
    {
        TimeoutRuntimeException ex = assertThrows(TimeoutRuntimeException.class,
            () -> AsyncUtil.futureGet(new CompletableFuture<>(), 20, TimeUnit.MILLISECONDS));
        
        assertEquals("Timed out after 20 MILLISECONDS.", ex.getMessage());
    }
    
    @Test
    void futureGetOfAnInterruptedThreadThrowsInterruptedRuntimeException()
    {
        Thread.currentThread().interrupt();
        try
        {
            InterruptedRuntimeException ex = assertThrows(InterruptedRuntimeException.class,
                () -> AsyncUtil.futureGet(new CompletableFuture<>()));
            assertInstanceOf(InterruptedException.class, ex.getCause());
        }
        finally
        {
            Thread.interrupted();
        }
    }
    
    @Test
    void barrierAwaitReturnsTheArrivalIndex() throws Exception
    {
        CyclicBarrier barrier = new CyclicBarrier(2);
        Future<Integer> other = executor.submit(() -> AsyncUtil.barrierAwait(barrier));
        
        int mine = AsyncUtil.barrierAwait(barrier, 1, TimeUnit.MINUTES);
        
        assertEquals(1, mine + other.get());
    }
    
    @Test
    void barrierAwaitOnABrokenBarrierThrowsExecutionRuntimeException()
    {
        CyclicBarrier barrier = new CyclicBarrier(2);
        Thread.currentThread().interrupt();
        assertThrows(InterruptedRuntimeException.class, () -> AsyncUtil.barrierAwait(barrier));
        
        ExecutionRuntimeException ex = assertThrows(ExecutionRuntimeException.class,
            () -> AsyncUtil.barrierAwait(barrier, 1, TimeUnit.SECONDS));
        
        assertInstanceOf(BrokenBarrierException.class, ex.getCause());
    }
    
    @Test
    void barrierAwaitTimesOut()
    {
        assertThrows(TimeoutRuntimeException.class,
            () -> AsyncUtil.barrierAwait(new CyclicBarrier(2), 20, TimeUnit.MILLISECONDS));
    }
}
