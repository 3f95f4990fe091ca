package com.vector.davinci.util.debug;

import com.google.common.annotations.VisibleForTesting;
import com.vector.davinci.util.annotations.JacocoExcludeGenerated;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Detects an attached JDWP debugger once at class load. Timeouts then become practically
 * unlimited, so breakpoints do not cause spurious failures.
 */
@JacocoExcludeGenerated("To cover this, it would need an attached debugger.")
public final class DebuggerUtil
{
    public static final String APPLY_TIMEOUT_IN_DEBUG_MODE = "applyTimeoutInDebugMode";
    
    /**
     * Lets tests act as if a debugger were attached without one.
     */
    private static volatile boolean debugEnabledTestOnly = false;
    
    private static final boolean DEBUG_ENABLED;
    
    static
    {
        boolean debugEnabledLoc = false;
        try
        {
            // The argument list's toString starts with "[", so a real match is never at index 0
            // and "> 0" is enough.
            debugEnabledLoc =
                ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("-agentlib:jdwp") > 0;
        }
        catch (Exception ex)
        {
            // If detection fails, debugging counts as disabled and timeouts stay as given.
            LoggerFactory.getLogger(DebuggerUtil.class).warn("Failed to determine the debugger state:", ex);
        }
        
        DEBUG_ENABLED = debugEnabledLoc;
    }
    
    public static final long TIMEOUT_M = toDebugTimeout(1);
    public static final TimeUnit TIMEOUT_UNIT = toDebugTimeUnit(TimeUnit.MINUTES);
    
    /**
     * Returns <code>true</code> if a debugger is connected.
     * 
     * @return <code>true</code> if a debugger is connected
     */
    public static boolean isDebugEnabled()
    {
        return debugEnabledTestOnly || DEBUG_ENABLED;
    }
    
    /**
     * If a debugger is connected, it just sets the specified timeout to a very, very long time so you can debug without
     * having random timeout failures. Note that you can keep the specified timeouts with the system property
     * {@value #APPLY_TIMEOUT_IN_DEBUG_MODE}.
     * 
     * @param value
     * @return the converted timeout depending on the debugging state
     */
    public static long toDebugTimeout(final long value)
    {
        return toDebugTimeout(isDebugEnabled(), value);
    }
    
    @VisibleForTesting
    static long toDebugTimeout(final boolean debugEnabled, final long value)
    {
        // Integer.MAX_VALUE is meant to pair with TimeUnit.MINUTES from toDebugTimeUnit: about
        // 4083 years.
        return (debugEnabled && !applyTimeoutInDebugMode()) ? Integer.MAX_VALUE : value;
    }
    
    /**
     * If a debugger is connected, it just sets the specified timeout to unit to minutes so you can debug without having
     * random timeout failures. Note that you can keep the specified timeouts with the system property
     * {@value #APPLY_TIMEOUT_IN_DEBUG_MODE}.
     * 
     * @param unit
     * @return the converted timeout unit depending on the debugging state
     */
    public static TimeUnit toDebugTimeUnit(final TimeUnit unit)
    {
        return toDebugTimeUnit(isDebugEnabled(), unit);
    }
    
    @VisibleForTesting
    static TimeUnit toDebugTimeUnit(final boolean debugEnabled, final TimeUnit unit)
    {
        // Must agree with toDebugTimeout, which supplies Integer.MAX_VALUE as the amount.
        return (debugEnabled && !applyTimeoutInDebugMode()) ? TimeUnit.MINUTES : unit;
    }
    
    /**
     * If a debugger is connected, it uses a very, very long time so you can debug without having random timeout
     * failures. Note that you can keep the specified timeouts with the system property
     * {@value #APPLY_TIMEOUT_IN_DEBUG_MODE}.
     * 
     * @param duration
     * @return the converted duration depending on the debugging state
     */
    public static Duration toDebugDuration(final Duration duration)
    {
        return toDebugDuration(isDebugEnabled(), duration);
    }
    
    @VisibleForTesting
    static Duration toDebugDuration(final boolean debugEnabled, final Duration duration)
    {
        // 2147483647 minutes, roughly 4083 years. The -DapplyTimeoutInDebugMode=true flag keeps
        // the given duration.
        return (debugEnabled && !applyTimeoutInDebugMode()) ? Duration.ofMinutes(Integer.MAX_VALUE) : duration;
    }
    
    private static boolean applyTimeoutInDebugMode()
    {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        return Boolean.getBoolean(APPLY_TIMEOUT_IN_DEBUG_MODE);
    }
    
    @VisibleForTesting
    public static void setDebugEnabledTestOnly(final boolean value)
    {
        // OR-ed with the detected state, so this can only enable debug mode, never hide a real
        // debugger.
        debugEnabledTestOnly = value;
    }
    
    private DebuggerUtil()
    {
    }
}
