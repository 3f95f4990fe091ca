/*
 * Holder of a nullable value that also serves as a Supplier and a Consumer, where get delegates to
 * getValue and accept delegates to setValue.
 */
package com.vector.davinci.util.base;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public interface IValueHolder<T> extends Supplier<T>, Consumer<T>
{
    @Nullable
    T getValue();
    
    void setValue(@Nullable T value);
    
    @Override
    default void accept(@Nullable T t)
    {
        setValue(t);
    }
    
    @Override
    @Nullable
    default T get()
    {
        return getValue();
    }
}
