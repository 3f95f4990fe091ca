package com.vector.davinci.util.base;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds a mutable volatile value until fixValue swaps in an immutable holder. The holder reference
 * is atomic, so readers see either one or the other.
 */
class VolatileFinalValueHolder<T> implements IVolatileFinalValueHolder<T>
{
    private final AtomicReference<IValueHolder<T>> valueRef = new AtomicReference<>();
    
    VolatileFinalValueHolder()
    {
        this(null);
    }
    
    VolatileFinalValueHolder(T initialValue)
    {
        valueRef.set(new VolatileValueHolder<>(initialValue));
    }
    
    @Override
    public T getValue()
    {
        return valueRef.get().getValue();
    }
    
    @Override
    public synchronized void setValue(final T value)
    {
        valueRef.get().setValue(value);
    }
    
    @Override
    public synchronized void fixValue()
    {
        // Copies the current value into a final holder exactly once. A holder that is already
        // fixed is kept, so repeated calls are idempotent. Both this and setValue hold the lock,
        // so a concurrent write either lands before the copy or throws.
        valueRef.updateAndGet(oldValue -> (oldValue instanceof FinalValueHolder)
            ? oldValue
            : new FinalValueHolder<>(oldValue.getValue()));
    }
    
    @Override
    public boolean isFixed()
    {
        // True once fixValue has run; never reverts.
        return valueRef.get() instanceof FinalValueHolder;
    }
    
    static class FinalValueHolder<T> implements IValueHolder<T>
    {
        private final T value;
        
        FinalValueHolder(T initialValue)
        {
            this.value = initialValue;
        }
        
        @Override
        public T getValue()
        {
            return value;
        }
        
        @Override
        public void setValue(final T value)
        {
            // Always throws, even when the new value equals the fixed one.
            throw new IllegalStateException("Value was already fixed previously.");
        }
    }
    
    static class VolatileValueHolder<T> implements IValueHolder<T>
    {
        /**
         * volatile so writes from one thread are visible to readers in others.
         */
        private volatile T value;
        
        VolatileValueHolder(T initialValue)
        {
            this.value = initialValue;
        }
        
        @Override
        public T getValue()
        {
            return value;
        }
        
        @Override
        public void setValue(final T value)
        {
            this.value = value;
        }
    }
}
