package com.vector.davinci.util.function;

/**
 * Just like {@link Runnable#run()} but with a checked exception signature.
 * <p>
 * The accepted lambdas can throw an exception without extending {@link RuntimeException}. In
 * general this works with every implementation of a functional interface using checked exception (like
 * {@link java.util.concurrent.Callable}, {@link java.security.PrivilegedExceptionAction}).
 * </p>
 * 
 *
 * @param <T> checked exception type
 */
@FunctionalInterface
public interface CheckedExceptionRunnable<T extends Exception> {

    /**
     * T is inferred from the lambda body, so callers only handle the exception type that is
     * actually thrown.
     */
    void run() throws T;

}
