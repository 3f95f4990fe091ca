/*
 * Holds two values of any types, set once through create and read back unchanged. The private
 * constructor makes create the only way to build one, and neither value is checked, so either may
 * be null.
 */
package com.vector.davinci.util.base;

import javax.annotation.concurrent.Immutable;

/**
 * Two values that belong together.
 */
@Immutable
public final class VImmutablePair<F, S>
{
    private final F first;
    
    private final S second;
    
    private VImmutablePair(final F first, final S second)
    {
        this.first = first;
        this.second = second;
    }
    
    public static <F, S> VImmutablePair<F, S> create(final F first, final S second)
    {
        return new VImmutablePair<>(first, second);
    }
    
    public F getFirst()
    {
        return first;
    }
    
    public S getSecond()
    {
        return second;
    }
}
