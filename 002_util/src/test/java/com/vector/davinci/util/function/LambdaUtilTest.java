/*
 * Checks the LambdaUtil wrappers. An IFunction chains with functions, suppliers, consumers and
 * predicates, predicates can be kept or negated, and an UncheckedCallable runs a Runnable.
 */
package com.vector.davinci.util.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.davinci.util.function.LambdaUtil.IFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class LambdaUtilTest {

    @Test
    void functionsChainIntoSuppliersConsumersAndPredicates() {
        IFunction<String, Integer> length = LambdaUtil.apply(String::length);
        List<Integer> seen = new ArrayList<>();

        // "abc" has length 3, which andThen doubles to 6.
        assertEquals(6, length.andThen(n -> n * 2).apply("abc"));
        // compose runs its function first: 2 gives "xx", whose length is 2.
        assertEquals(2, length.compose((Integer n) -> "x".repeat(n)).apply(2));
        // Composed with a supplier, the result is itself a supplier.
        assertEquals(4, length.compose(() -> "four").get());
        // andConsume passes the length of "hello", 5, on to the consumer.
        length.andConsume(seen::add).accept("hello");
        assertEquals(List.of(5), seen);
        assertTrue(length.andTest(n -> n > 2).test("abc"));
        // A null predicate is rejected when chaining, not later when the result is used.
        assertThrows(NullPointerException.class, () -> length.andTest(null));
    }

    @Test
    void predicatesAreKeptOrNegated() {
        Predicate<String> empty = String::isEmpty;

        assertTrue(LambdaUtil.isTrue(empty).test(""));
        assertFalse(LambdaUtil.isFalse(empty).test(""));
        // isTrue rejects null at once with a NullPointerException.
        assertThrows(NullPointerException.class, () -> LambdaUtil.isTrue(null));
    }

    @Test
    void uncheckedCallableRunsTheRunnable() {
        List<String> calls = new ArrayList<>();

        // call returns null because a Runnable has no result.
        assertNull(UncheckedCallable.fromRunnable(() -> calls.add("run")).call());
        assertEquals(List.of("run"), calls);
    }
}
