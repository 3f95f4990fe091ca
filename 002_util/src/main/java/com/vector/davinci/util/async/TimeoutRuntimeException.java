/*
 * Unchecked timeout exception whose timeout-and-unit constructors build a message and chain to the
 * message-based ones.
 */
package com.vector.davinci.util.async;

import java.util.concurrent.TimeUnit;

public class TimeoutRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public TimeoutRuntimeException(final long timeout, final TimeUnit unit)
    {
        this(timeout, unit, null);
        
    }
    
    public TimeoutRuntimeException(final long timeout, final TimeUnit unit, final Throwable cause)
    {
        // TimeUnit prints its enum name, so a timeout of 30 SECONDS gives "Timed out after 30
        // SECONDS.".
        this("Timed out after " + timeout + " " + unit + ".", cause);
    }
    
    public TimeoutRuntimeException(final String message)
    {
        super(message);
    }
    
    public TimeoutRuntimeException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
