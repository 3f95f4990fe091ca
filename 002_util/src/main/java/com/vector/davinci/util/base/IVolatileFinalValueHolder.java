/*
 * Thread-safe value holder whose value can be frozen, and whose of factories build a
 * VolatileFinalValueHolder, optionally with an initial value.
 */
package com.vector.davinci.util.base;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface IVolatileFinalValueHolder<T> extends IValueHolder<T>
{
    public static <V> IVolatileFinalValueHolder<V> of()
    {
        return new VolatileFinalValueHolder<>();
    }
    
    public static <V> IVolatileFinalValueHolder<V> of(V initialValue)
    {
        return new VolatileFinalValueHolder<>(initialValue);
    }
    
    /**
     * Once fixed, the shown implementation throws IllegalStateException on setValue.
     */
    void fixValue();
    
    boolean isFixed();
}
