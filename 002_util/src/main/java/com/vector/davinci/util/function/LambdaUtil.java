package com.vector.davinci.util.function;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Util to support {@link Function},{@link Consumer},{@link Predicate}.
 * 
 * Some convenience methods on {@link Function},{@link Consumer},{@link Predicate} are missing
 * so we implement some in {@link IFunction} and {@link #isTrue(Predicate)} and {@link #isFalse(Predicate)}.
 */
public final class LambdaUtil {

    /**
     * An extension of {@link Function} with some new default methods.
     * 
     * {@link #compose(Function)} and {@link #andThen(Function)} are overridden so that they return an
     * {@link IFunction} again. A plain {@link Function} can be turned into an {@link IFunction} with
     * {@link LambdaUtil#apply(Function)}.
     * 
     * @param <T> the argument type
     * @param <R> the result type
     * @see LambdaUtil#apply(Function)
     */
    public interface IFunction<T, R> extends Function<T, R> {

        @Override
        default <V> IFunction<V, R> compose(Function<? super V, ? extends T> before) {
            // The method reference only adapts the Function built by the default compose into an
            // IFunction; the composition itself is unchanged.
            return Function.super.compose(before)::apply;
        }

        @Override
        default <V> IFunction<T, V> andThen(Function<? super R, ? extends V> after) {
            // Same adaptation as compose, so chained calls keep the IFunction type.
            return Function.super.andThen(after)::apply;
        }

        /**
         * @param supplier
         * @return a supplier, resulting in "this.apply(supplier.get());".
         */
        default Supplier<R> compose(Supplier<? extends T> supplier) {
            // A null supplier is rejected when composing, not later when the returned supplier is
            // called.
            Objects.requireNonNull(supplier);
            // The supplier is evaluated again on every get(); its value is not cached.
            return () -> apply(supplier.get());
        }

        /**
         * Use this to handle the result with a {@link Consumer}.
         * 
         * @param consumer the consumer.
         * @return a consumer passing the result of this{@link #apply(Object)} to the given consumer.
         */
        default Consumer<T> andConsume(Consumer<? super R> consumer) {
            Objects.requireNonNull(consumer);
            return arg -> consumer.accept(apply(arg));
        }

        /**
         * Use this to test the result with a {@link Predicate}.
         * 
         * @param predicate the predicate.
         * @return a predicate testing the result of this{@link #apply(Object)}.
         */
        default Predicate<T> andTest(Predicate<? super R> predicate) {
            Objects.requireNonNull(predicate);
            return arg -> predicate.test(apply(arg));
        }
    }

    private LambdaUtil() {}

    /**
     * Just returns the passed predicate.
     * 
     * @param predicate
     * @return predicate
     * @throws NullPointerException if predicate is {@code null}
     */
    public static <T> Predicate<T> isTrue(final Predicate<T> predicate) {
        // Returns the same instance. It is there so call sites read symmetrically with isFalse.
        return Objects.requireNonNull(predicate);
    }

    /**
     * Negates the passed predicate.
     * 
     * @param predicate
     * @return {@code !predicate.test()}
     * @throws NullPointerException if predicate is {@code null}
     */
    public static <T> Predicate<T> isFalse(final Predicate<T> predicate) {
        // A null predicate throws NullPointerException here because negate is called on it.
        return predicate.negate();
    }

    /**
     * Wraps the passed function into an {@link IFunction}.
     * 
     * @param function
     * @return a reference to "function::apply"
     */
    public static <T, R> IFunction<T, R> apply(final Function<T, R> function) {
        // Wraps on every call, even when function is already an IFunction, so each call gives a
        // new instance.
        return (Objects.requireNonNull(function))::apply;
    }
}
