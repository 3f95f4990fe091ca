package com.vector.davinci.util.exceptions;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Provides a filtered stack frame.
 * 
 * One use case is to provide a single stack frame for logging. The {@linkplain #DEFAULT} filter rules skip all stack
 * frames from (a) this class {@link StackframeProvider}, (b) {@link Thread} and (c) Groovy dispatching code if present.
 * 
 * The default values can be fine-tuned by fluently chaining {@link #plusSkippedClasses(Class...)} or
 * {@link #plusSkippedPackages(String...)}.
 * 
 * Note: Instances of this class are immutable!
 * 
 */
@ThreadSafe
public final class StackframeProvider {
    /**
     * Sentinel returned by get when every frame is filtered out, so callers get a frame rather
     * than null.
     */
    public static final StackTraceElement NO_STACKFRAME = new StackTraceElement("no class", "<no stackframe found>", "<no file>", 1);

    /**
     * Skipping StackframeProvider and Thread removes the Thread.getStackTrace frame and this
     * class's own lookup frames, so the first frame kept is the caller's.
     */
    public static final StackframeProvider DEFAULT = new StackframeProvider(
            ImmutableSet.of(
                    StackframeProvider.class.getName(),
                    Thread.class.getName()
            ),
            ImmutableSet.of(
                    /*
                     * The stack elements are not properly inlined by Groovy.
                     * Sometimes the correct class and method is shown but the corresponding line number is invalid.
                     * An invalid line number can be sorted out by plusSkipInvalidLineNumbers. But sometimes the method is
                     * correct but the class comes also with a wrong line number. We sort this entire groovy package out.
                     */
                    "org.codehaus.groovy", //org.codehaus.groovy.runtime.callsite.*
                    "groovy" //groovy.lang.* //groovy.closure.*
            ),
            false
    );

    /**
     * Skips no class, package or frame.
     */
    @VisibleForTesting
    static final StackframeProvider EMPTY = new StackframeProvider(ImmutableSet.of(), ImmutableSet.of(), false);

    private final ImmutableSet<String> classNamesToSkip;
    private final ImmutableSet<String> packagesToSkip;
    private final boolean skipInvalidLineNumbers;

    /**
     * Copies into immutable sets, so duplicate names collapse and later changes to the passed
     * iterables have no effect.
     */
    private StackframeProvider(Iterable<String> classesToSkip, Iterable<String> packagesToSkip, boolean skipInvalidLineNumbers) {
        this.classNamesToSkip = ImmutableSet.copyOf(classesToSkip);
        this.packagesToSkip = ImmutableSet.copyOf(packagesToSkip);
        this.skipInvalidLineNumbers = skipInvalidLineNumbers;
    }

    /**
     * Each plus method returns a new instance and leaves the receiver unchanged, which lets
     * DEFAULT be shared and extended freely.
     */
    public StackframeProvider plusSkippedClasses(Class<?>... moreClassesToSkip) {
        return new StackframeProvider(Iterables.concat(classNamesToSkip, asStrings(moreClassesToSkip)), packagesToSkip, skipInvalidLineNumbers);
    }

    public StackframeProvider plusSkippedClasses(String... moreClassesToSkip) {
        return new StackframeProvider(Iterables.concat(classNamesToSkip, Arrays.asList(moreClassesToSkip)), packagesToSkip, skipInvalidLineNumbers);
    }

    public StackframeProvider plusSkippedPackages(String... morePackagesToSkip) {
        return new StackframeProvider(classNamesToSkip, Iterables.concat(packagesToSkip, Arrays.asList(morePackagesToSkip)), skipInvalidLineNumbers);
    }

    public StackframeProvider plusSkipInvalidLineNumbers() {
        return new StackframeProvider(classNamesToSkip, packagesToSkip, true);
    }

    /**
     * @return a string representing the full stackframes of the current thread.
     */
    public String getStackframesOfCurrentThreadAsString() {
        return getStackframesOfCurrentThreadAsString(Long.MAX_VALUE);
    }

    /**
     * @return a string representing the stackframe of the current thread where this method has been called from.
     */
    public String getCallingStackframeOfCurrentThreadAsString() {
        // maxFrames 1 keeps only the first frame that passes all filters.
        return getStackframesOfCurrentThreadAsString(1);
    }

    /**
     * @param maxFrames the maximum number of stackframes which will be returned in the range of [1..maxFrames]
     * @return a string representing the full stackframes of the current thread.
     */
    public String getStackframesOfCurrentThreadAsString(long maxFrames) {
        List<StackTraceElement> list = getStackframes(maxFrames);
        StringBuilder builder = new StringBuilder();
        ExceptionUtil.buildStacktrace(list, builder);
        return builder.toString();
    }

    private boolean filterByClassName(StackTraceElement element) {
        String className = element.getClassName();
        if (classNamesToSkip.contains(className)) {
            return false;
        }
        return true;
    }

    private boolean filterByPackage(StackTraceElement element) {
        if (packagesToSkip.isEmpty()) {
            return true;
        }
        String className = element.getClassName();
        for (String pkg : packagesToSkip) {
            // A plain prefix match with no dot boundary: "groovy" also skips "groovyx.Foo" or any
            // class named "groovySomething".
            if (className.startsWith(pkg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Native frames carry no line number and are kept anyway. Other frames with an unknown line
     * (below 1) are dropped when skipInvalidLineNumbers is set.
     */
    private boolean filterByLineNumber(StackTraceElement element) {
        if (element.isNativeMethod()) {
            return true;
        }
        if (skipInvalidLineNumbers && element.getLineNumber() < 1) {
            return false;
        }
        return true;
    }

    public StackTraceElement get() {
        return get(getCurrentStack());
    }

    private StackTraceElement[] getCurrentStack() {
        return Thread.currentThread().getStackTrace();
    }

    public List<StackTraceElement> getStackframes() {
        return getStackframes(Long.MAX_VALUE);
    }

    /**
     * @param maxFrames the maximum number of stackframes which will be returned in the range of [1..maxFrames]
     * @return a list of the current stackframes. If no stackframe is allowed it will return an empty list.
     */
    public List<StackTraceElement> getStackframes(long maxFrames) {
        return filterStackframes(Arrays.stream(getCurrentStack()), maxFrames);
    }

    /**
     * Filtering happens before limit, so maxFrames counts kept frames only. 0 gives an empty list,
     * and a negative value makes Stream.limit throw IllegalArgumentException.
     */
    public List<StackTraceElement> filterStackframes(Stream<StackTraceElement> frames, long maxFrames) {
        return frames
                .filter(this::filterByClassName)
                .filter(this::filterByPackage)
                .filter(this::filterByLineNumber)
                .limit(maxFrames)
                .collect(Collectors.toList());
    }

    public StackTraceElement get(Throwable ex) {
        return get(ex.getStackTrace());
    }

    /**
     * Array order runs from the innermost frame outward, so this returns the innermost frame that
     * passes.
     */
    public StackTraceElement get(StackTraceElement[] stack) {
        for (StackTraceElement element : stack) {
            if (this.filter(element)) {
                return element;
            }
        }
        return NO_STACKFRAME;
    }

    /**
     * Same rules as filterStackframes, applied to a single frame.
     */
    public boolean filter(StackTraceElement element) {
        return filterByClassName(element)
                && filterByPackage(element)
                && filterByLineNumber(element)
                ;
    }

    private static List<String> asStrings(Class<?>... classes) {
        List<String> strings = Lists.newArrayList();
        for (Class<?> c : classes) {
            strings.add(c.getName());
        }
        return strings;
    }
}
