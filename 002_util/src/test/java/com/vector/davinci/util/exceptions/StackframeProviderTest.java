/*
 * Checks StackframeProvider, which returns the first stack frame not filtered out, either from the
 * current thread or from a given array. Filters are added through plus methods, and DEFAULT is
 * still usable afterwards with its own filters.
 */
package com.vector.davinci.util.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class StackframeProviderTest {

    private static final StackTraceElement GROOVY = new StackTraceElement("groovy.lang.Closure", "call", "Closure.java", 10);
    private static final StackTraceElement HELPER = new StackTraceElement("pkg.Helper", "help", "Helper.java", 20);
    private static final StackTraceElement NO_LINE = new StackTraceElement("pkg.Gen", "gen", "Gen.java", 0);
    private static final StackTraceElement NATIVE = new StackTraceElement("pkg.Nat", "nat", "Nat.java", -2);
    private static final StackTraceElement CALLER = new StackTraceElement("pkg.Caller", "call", "Caller.java", 30);

    @Test
    void theCallingFrameIsTheTest() {
        // The provider's own frames are skipped, so the frame found is this test method.
        StackTraceElement frame = StackframeProvider.DEFAULT.get();

        assertEquals(getClass().getName(), frame.getClassName());
        assertEquals("theCallingFrameIsTheTest", frame.getMethodName());
        assertTrue(StackframeProvider.DEFAULT.getCallingStackframeOfCurrentThreadAsString()
                .startsWith("\tat " + getClass().getName() + ".theCallingFrameIsTheTest("));
    }

    @Test
    void skippedClassesPackagesAndUnknownLinesAreFilteredOut() {
        // DEFAULT is left unchanged by the added filters, as the later DEFAULT call that still
        // returns HELPER shows.
        StackframeProvider provider = StackframeProvider.DEFAULT.plusSkippedClasses("pkg.Helper").plusSkipInvalidLineNumbers();

        List<StackTraceElement> frames =
                provider.filterStackframes(Stream.of(GROOVY, HELPER, NO_LINE, NATIVE, CALLER), Long.MAX_VALUE);

        assertEquals(List.of(NATIVE, CALLER), frames);
        // The second argument caps how many frames are returned.
        assertEquals(List.of(NATIVE), provider.filterStackframes(Stream.of(HELPER, NATIVE, CALLER), 1));
        // The entry "pkg.Nat" removes NATIVE, leaving CALLER as the first frame.
        assertSame(CALLER, provider.plusSkippedPackages("pkg.Nat").get(new StackTraceElement[] {HELPER, NATIVE, CALLER}));
        assertSame(HELPER, StackframeProvider.DEFAULT.get(new StackTraceElement[] {HELPER, CALLER}));
        // When every frame is filtered out, the NO_STACKFRAME constant comes back rather than
        // null.
        assertSame(StackframeProvider.NO_STACKFRAME, provider.get(new StackTraceElement[] {GROOVY, HELPER}));
    }
}
