/*
 * Immutable carrier of a fixed exclusive message, which the getter returns unchanged.
 */
package com.vector.davinci.util.exceptions;

import java.util.Objects;

public class ExclusivelyPrintable implements IExclusivelyPrintable
{
    private final String exclusiveMessage;
    
    public ExclusivelyPrintable(String exclusiveMessage)
    {
        super();
        // Null is rejected with NullPointerException here, so getExclusiveMessage never returns
        // null.
        this.exclusiveMessage = Objects.requireNonNull(exclusiveMessage);
    }
    
    @Override
    public String getExclusiveMessage()
    {
        return exclusiveMessage;
    }
}
