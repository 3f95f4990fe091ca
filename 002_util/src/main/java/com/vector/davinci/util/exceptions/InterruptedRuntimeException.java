package com.vector.davinci.util.exceptions;

import com.google.common.base.Throwables;

/**
 * This exception can be used instead of {@link InterruptedException} in e.g. Lambda functions
 */
public class InterruptedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private static final String THREAD_INTERRUPTED = "Thread interrupted.";

    /**
     * @see #ifRootCauseIsInterruptedExceptionInterruptCurrentThread(Throwable)
     * @see #getInterruptedException()
     */
    public InterruptedRuntimeException(final InterruptedException cause) {
        // Delegates to the (String, Throwable) constructor, so the root-cause check still runs; a
        // bare InterruptedException passes it as its own root cause.
        this(THREAD_INTERRUPTED, cause);
    }

    /**
     * @see #ifRootCauseIsInterruptedExceptionInterruptCurrentThread(Throwable)
     * @see #getInterruptedException()
     */
    public InterruptedRuntimeException(final Throwable cause) {
        // Any Throwable is accepted by type, but construction fails with IllegalArgumentException
        // unless its root cause is an InterruptedException.
        this(THREAD_INTERRUPTED, cause);
    }

    /**
     * Called inside the super(...) argument because no statement may come before super; it returns
     * the cause unchanged so it can be passed straight on.
     */
    private static Throwable checkIfRootCauseIsInterruptedException(final Throwable cause) {
        if (!isRootCauseInterruptedException(cause)) {
            throw new IllegalArgumentException(
                    "The passed exception has no InterruptedException as root cause.", cause);
        }
        return cause;
    }

    /**
     * @see #ifRootCauseIsInterruptedExceptionInterruptCurrentThread(Throwable)
     * @see #getInterruptedException()
     */
    public InterruptedRuntimeException() {
        this(THREAD_INTERRUPTED);
    }

    /**
     * @see #ifRootCauseIsInterruptedExceptionInterruptCurrentThread(Throwable)
     * @see #getInterruptedException()
     */
    public InterruptedRuntimeException(final String message) {
        // A fresh InterruptedException is attached as cause so that getInterruptedException has
        // one to return even when no cause was given.
        super(message, new InterruptedException());
    }

    /**
     * @see #ifRootCauseIsInterruptedExceptionInterruptCurrentThread(Throwable)
     * @see #getInterruptedException()
     */
    public InterruptedRuntimeException(final String message, final Throwable cause) {
        super(message, checkIfRootCauseIsInterruptedException(cause));
    }

    /**
     * If the passed {@link Throwable} is a {@link InterruptedRuntimeException}, it will be thrown.
     * If it has an {@link InterruptedException} as root cause, a new {@link InterruptedRuntimeException} will be thrown.
     * Else nothing will happen.
     * This makes sense if you have something like
     * {@code
     *  try{
     *      ...
     *  }
     *  catch{InterruptedRuntimeException | InterruptedException ex){
     *      //Do something that should not be performed on an Interrupted
     *      InterruptedRuntimeException.throwExceptionIfRootCauseWasInterruptedException(ex);
     *      ...
     *  }
     *
     * }
     * @param ex Exception to check if it's caused by an {@link InterruptedException}
     * @see #isRootCauseInterruptedException(Throwable)
     * @throws InterruptedRuntimeException if the passed {@link Throwable} was an {@link InterruptedRuntimeException} or has an {@link InterruptedException} as root cause
     */
    public static void throwExceptionIfRootCauseWasInterruptedException(final Throwable ex) {
        // Rethrown as is, keeping its own stack trace rather than being wrapped a second time. The
        // thread's interrupt status is not touched here.
        if (ex instanceof InterruptedRuntimeException) {
            throw (InterruptedRuntimeException) ex;
        }
        else if (isRootCauseInterruptedException(ex)) {
            // Cannot fail the constructor's root-cause check, because that condition was just
            // tested.
            throw new InterruptedRuntimeException(ex);
        }
    }

    /**
     * Checks if the passed {@link Throwable} has a {@link InterruptedException}
     * as root cause.
     *
     * @param ex
     * @return {@code true} if the passed {@link Throwable} is caused by a {@link InterruptedException}
     */
    public static boolean isRootCauseInterruptedException(final Throwable ex) {
        if (ex instanceof InterruptedException) {
            return true;
        }
        // Only the innermost cause counts. An InterruptedException that itself wraps, say, an
        // IOException gives false unless it is the passed exception.
        Throwable rootCause = Throwables.getRootCause(ex);
        if (rootCause instanceof InterruptedException) {
            return true;
        }
        return false;
    }

    /**
     * If the passed {@link Throwable} is caused by a {@link InterruptedException}
     * the current Thread will be interrupted.
     * {@code
     *  try{
     *      ...
     *  }
     *  catch{Throwable ex){
     *      //Do something that should not be performed on an Interrupted
     *      InterruptedRuntimeException.ifRootCauseIsInterruptedExceptionInterruptCurrentThread(ex);
     *      ...
     *  }
     *
     * }
     * @param ex
     * @return {@code true} if the current Thread was interrupted
     * @see #isRootCauseInterruptedException(Throwable)
     */
    public static boolean ifRootCauseIsInterruptedExceptionInterruptCurrentThread(final Throwable ex) {
        boolean ret = isRootCauseInterruptedException(ex);
        if (ret) {
            // Sets the interrupt status again, because it is cleared when a blocking call throws
            // InterruptedException. Code further up can then still see the interruption.
            Thread.currentThread().interrupt();
        }
        return ret;
    }

    /**
     * Throws the passed exception as {@link InterruptedRuntimeException} or
     * {@link IllegalArgumentException} if it is neither an {@link InterruptedRuntimeException} nor an {@link InterruptedException}.
     * <p>
     * {@code
     *  try{
     *      ...
     *  }
     *  catch{Exception ex){
     *      InterruptedRuntimeException.propagate(ex);
     *  }
     * }
     * </p>
     *
     * @param ex
     * @return InterruptedRuntimeException Never the exception is thrown by this method
     */
    public static InterruptedRuntimeException propagate(final Exception ex) {
        // The return type lets callers write "throw propagate(ex);" so the compiler treats the
        // branch as finished; the method itself never returns normally.
        if (ex instanceof InterruptedRuntimeException) {
            throw (InterruptedRuntimeException) ex;
        }
        else if (ex instanceof InterruptedException) {
            throw new InterruptedRuntimeException((InterruptedException) ex);
        }
        else {
            // Only the exception itself is checked, not its causes, so a wrapper around an
            // InterruptedException also ends up here.
            throw new IllegalArgumentException(
                    "The passed exception has no InterruptedRuntimeException or InterruptedException.",
                    ex);
        }
    }

    /**
     * Throws new InterruptedRuntimeException if thread was interrupted
     * (the interrupted state is kept set)
     *
     * @throws InterruptedRuntimeException if thread was interrupted
     */
    public static void checkThreadInterruptedAndThrowInterruptedRuntimeException() {
        // Thread.interrupted() clears the flag, so it is set again before throwing to leave the
        // status as it was found.
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedRuntimeException();
        }
    }

    /**
     * @return the cause if it is an InterruptedException or the root cause
     *         if {@link #isRootCauseInterruptedException(Throwable) isRootCauseInterruptedException} returned {@code true}
     * @see #propagate(Exception)
     */
    public InterruptedException getInterruptedException() {
        // The constructors ensure that the cause, or its root cause, is an InterruptedException,
        // so this cast holds for instances built here.
        Throwable cause = getCause();
        if (cause instanceof InterruptedException) {
            return (InterruptedException) cause;
        }
        else {
            return (InterruptedException) Throwables.getRootCause(cause);
        }
    }
}
