package com.vector.davinci.util.exceptions;

/**
 * Interface to be implemented by all exceptions which can exclusively provide their complete exception message. Normally
 * an exception or runtime-exception exposes its lowest-level exception message, by appending the complete hierarchy.
 * 
 */
public interface IExclusivelyPrintable
{
    /**
     * The full message to show on its own, in place of any text built from the cause chain.
     */
    String getExclusiveMessage();
}
