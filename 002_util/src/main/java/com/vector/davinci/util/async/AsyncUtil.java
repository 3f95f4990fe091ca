package com.vector.davinci.util.async;

import com.vector.davinci.util.debug.DebuggerUtil;
import com.vector.davinci.util.exceptions.InterruptedRuntimeException;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Blocking helpers that turn checked concurrency exceptions into runtime exceptions and stretch
 * timeouts when a debugger is attached.
 */
public final class AsyncUtil
{
    public static final long TIMEOUT_M = DebuggerUtil.TIMEOUT_M;
    public static final TimeUnit TIMEOUT_UNIT = DebuggerUtil.TIMEOUT_UNIT;
    
    private AsyncUtil()
    {
    }
    
    /**
     * Duration is converted to milliseconds, so sub-millisecond parts are dropped.
     */
    public static Date durationToDeadline(final Duration duration)
    {
        return timeoutToDeadline(duration.toMillis(), TimeUnit.MILLISECONDS);
    }
    
    /**
     * Converts the given time out and unit to a deadline date, starting now.
     * 
     * @param timeout
     *            must be positive
     * @param timeUnit
     *            not null
     * @return the deadline as date
     */
    public static Date timeoutToDeadline(final long timeout, final TimeUnit timeUnit)
    {
        // Adding a huge timeout to the current time can overflow to a negative sum.
        // TimeUnit.toMillis saturates at Long.MAX_VALUE, so a very large timeout lands here.
        long value = System.currentTimeMillis() + timeUnit.toMillis(timeout);
        if (value < 0L)
        {
            // Clamp to the latest representable date instead of a date far in the past.
            value = Long.MAX_VALUE;
        }
        
        return new Date(value);
    }
    
    /**
     * Uses the shared default timeout, which the debugger hook may enlarge.
     */
    public static <T> T futureGet(final Future<T> future)
    {
        return futureGet(future, TIMEOUT_M, TIMEOUT_UNIT);
    }
    
    /**
     * Convenience method and enhanced version of {@link Future#get(long, TimeUnit)} which wraps all exceptions into
     * runtime exceptions and also uses the debugger utils for easier debugging.
     * 
     * @param future
     *            not null
     * @param timeout
     *            the timeout duration
     * @param unit
     *            not null
     * @return future result
     */
    public static <T> T futureGet(final Future<T> future, final long timeout, final TimeUnit unit)
    {
        // Timeout and unit must both go through the debug conversion. A debugger turns them into
        // Integer.MAX_VALUE minutes, and mixing a converted value with an unconverted unit would
        // give a wrong wait.
        long timeoutLoc = DebuggerUtil.toDebugTimeout(timeout);
        TimeUnit timeUnitLoc = DebuggerUtil.toDebugTimeUnit(unit);
        
        try
        {
            return future.get(timeoutLoc, timeUnitLoc);
        }
        catch (InterruptedException e)
        {
            // The interrupt is reported as an unchecked exception carrying the original
            // InterruptedException.
            throw new InterruptedRuntimeException(e);
        }
        catch (ExecutionException e)
        {
            // The wrapping ExecutionException is dropped. Its message and the task's own failure
            // are passed on, so the task's failure becomes the direct cause.
            throw new ExecutionRuntimeException(e.getMessage(), e.getCause());
        }
        catch (TimeoutException e)
        {
            // Reports the timeout actually used, which may be the debug-enlarged one.
            throw new TimeoutRuntimeException(timeoutLoc, timeUnitLoc, e);
        }
    }
    
    /**
     * Returns the arrival index reported by the barrier, with the default timeout.
     */
    public static int barrierAwait(final CyclicBarrier barrier)
    {
        return barrierAwait(barrier, TIMEOUT_M, TIMEOUT_UNIT);
    }
    
    /**
     * Convenience method and enhanced version of {@link CyclicBarrier#await(long, TimeUnit)} which wraps all exceptions
     * into runtime exceptions and also uses the debugger utils for easier debugging.
     * 
     * @param barrier
     *            not null
     * @param timeout
     *            the timeout duration
     * @param unit
     *            not null
     * @return the barrier index
     */
    public static int barrierAwait(final CyclicBarrier barrier, final long timeout, final TimeUnit unit)
    {
        long timeoutLoc = DebuggerUtil.toDebugTimeout(timeout);
        TimeUnit timeUnitLoc = DebuggerUtil.toDebugTimeUnit(unit);
        
        try
        {
            return barrier.await(timeoutLoc, timeUnitLoc);
        }
        catch (InterruptedException e)
        {
            throw new InterruptedRuntimeException(e);
        }
        catch (BrokenBarrierException e)
        {
            // A broken barrier carries no task failure, so there is no message and the
            // BrokenBarrierException itself becomes the cause.
            throw new ExecutionRuntimeException(null, e);
        }
        catch (TimeoutException e)
        {
            throw new TimeoutRuntimeException(timeoutLoc, timeUnitLoc, e);
        }
    }
}
