package com.vector.davinci.util.async;

/**
 * Unchecked counterpart of ExecutionException for the async helpers.
 */
public class ExecutionRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public ExecutionRuntimeException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
