package com.vector.davinci.util.function;

import java.util.concurrent.Callable;

/**
 * This is just like {@link Callable} but without a checked {@link Exception}.
 * 
 * <p>
 * If your use case has no {@link Exception}s to throw it's useful to implement {@link UncheckedCallable} directly. You may also use
 * {@link UncheckedCallable#fromRunnable(Runnable)}
 * </p>
 *
 * @param <V>
 * @see UncheckedCallable#fromRunnable(Runnable)
 */
@FunctionalInterface
public interface UncheckedCallable<V> extends Callable<V> {

    /**
     * @param run
     * @return a new {@link UncheckedCallable} executing the passed {@link Runnable} and returning {@code null}.
     */
    public static UncheckedCallable<Void> fromRunnable(final Runnable run) {
        // A null run is not rejected here; the NullPointerException only appears when call() is
        // invoked.
        return () -> {
            run.run();
            // Void has no instances, so null is the only possible result.
            return null;
        };
    }

    /**
     * We overwrite the checked {@link #call()} method of {@link Callable} to allow an unchecked implementation
     * 
     *
     * @return the computed value
     * @see UncheckedCallable#fromRunnable(Runnable)
     */
    @Override
    public V call();
}
