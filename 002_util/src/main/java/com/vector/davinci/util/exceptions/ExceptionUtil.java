package com.vector.davinci.util.exceptions;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vector.davinci.util.annotations.JacocoExcludeGenerated;
import com.vector.davinci.util.base.VStringUtil;
import com.vector.davinci.util.base.VUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Exception helper.
 */

public final class ExceptionUtil
{
    /**
     * Contains a "\r" as optional group since not every line will have it. In
     * particular the expression "string1 [\r]?\n string2".split(NEW_LINE_PATTERN)
     * will yield exactly 2 elements.
     */
    public static final Pattern NEW_LINE_PATTERN = Pattern.compile("[\r]?\n");
    
    private static final String TEXT_MARKER = ">";
    
    private static final String SPACE = " ";
    
    private static final String SRC_LOCATION_PRE = "\tat ";
    
    /**
     * We define src as default source file.
     */
    public static final String SOURCE_FILE = "src";
   
    public static final String DEFAULT_INDENT = "  ";
    
    private static final String NL = VUtil.NL;
    
    private ExceptionUtil()
    {
    }
    
    public static boolean hasExceptionTypeInCauseChain(final Throwable ex,
                                                       final Class<? extends Throwable> exceptionType)
    {
        // Null input on either side yields false instead of an exception.
        if ((ex == null) || (exceptionType == null))
            return false;
        
        // Only the cause chain is searched; suppressed exceptions are not.
        return getCausalChain(ex).stream().anyMatch(exceptionType::isInstance);
    }
    
    /**
     * Loops through the exception causal chain and their suppressed exceptions to
     * find an exception which matches the given exception type.
     */
    public static <T extends Throwable> Optional<T> findExceptionOfTypeInCauseChainAndSuppressed(
        final Throwable throwable,
        final Class<T> exceptionType)
    {
        Objects.requireNonNull(exceptionType);
        Set<Throwable> visited = new HashSet<>();
        // Search order is depth-first: the throwable, then its whole cause branch, then its
        // suppressed ones. A match deep in the causes beats a match among the top-level
        // suppressed.
        return Optional.ofNullable(findExceptionOfType(visited, throwable, exceptionType));
    }
    
    private static <T extends Throwable> T findExceptionOfType(final Set<Throwable> visited,
                                                               final Throwable error,
                                                               final Class<T> exType)
    {
        if (error == null)
            return null;
        
        // Visit each throwable only once to avoid endless recursion
        if (visited.add(error))
        {
            if (exType.isInstance(error))
            {
                return exType.cast(error);
            }
            // ascend cause chain
            Throwable cause = error.getCause();
            if (cause != null)
            {
                T result = findExceptionOfType(visited, cause, exType);
                if (result != null)
                    return result;
            }
            
            // descend check suppressed (e.g. AutoCloseable::close)
            Throwable[] suppressed = error.getSuppressed();
            if (suppressed != null)
            {
                for (Throwable ex : suppressed)
                {
                    T result = findExceptionOfType(visited, ex, exType);
                    if (result != null)
                        return result;
                }
            }
        }
        return null;
    }
    
    public static List<Throwable> getCausalChain(final Throwable ex)
    {
        return Throwables.getCausalChain(ex);
    }
    

    /**
     * Joins distinct non-empty messages along the cause chain, one per line. Returns "" for null
     * and falls back to ex.toString() when no message was collected.
     */
    public static String getMessagesOfAllExceptionsIncludingInner(@Nullable final Throwable ex)
    {
        if (ex == null)
        {
            return "";
        }
        
        final StringBuilder b = new StringBuilder();
        
        boolean first = true;
        
        // If the exception implements the interface IExceptionAggregatesCauseChainInMessage, it can be
        // considered to be completely intelligent and independent from superior aid / support by utils. Therefore, if
        // this exception-type is found, we can safely stop trusting other exceptions in the cause-chain.
        for (Throwable exLoc : getCausalChain(ex))
        {
            // We ignore wrapper exceptions with a non-null cause. Single wrapper exceptions without cause will be used,
            // because then we may expect that only theses are thrown.
            if (!(isWrapperException(exLoc) && exLoc.getCause() != null))
            {
                if (!Strings.isNullOrEmpty(exLoc.getMessage()))
                {
                    String exMsg = VStringUtil.normalizeNl(exLoc.getMessage(), VUtil.NL);
                    // Deduplication is by substring. After "Cannot read file x", a later message
                    // "read file" is dropped.
                    if (!b.toString().contains(exMsg.trim()))
                    {
                        if (!first)
                        {
                            b.append(NL);
                        }
                        else
                        {
                            first = false;
                        }
                        b.append(exMsg);
                    }
                }
            }
            // Stop when the current exception already aggregates the complete cause-chain in its message.
            if (exLoc instanceof IExceptionAggregatesCauseChainInMessage)
            {
                break;
            }
        }
        
        if (b.length() == 0)
        {
            b.append(ex);
        }
        
        return b.toString();
    }
    
    /**
     * Only direct suppressed exceptions are read; their own causes and suppressed ones are not.
     * Returns "" when there are none.
     */
    public static String getMessagesOfSuppressed(@Nullable final Throwable ex)
    {
        if (ex == null)
        {
            return "";
        }
        
        return Arrays.stream(ex.getSuppressed())
            .map(Throwable::getMessage)
            .filter(msg -> !Strings.isNullOrEmpty(msg))
            .map(msg -> VStringUtil.normalizeNl(msg, NL))
            .collect(Collectors.joining(NL));
    }
    
    /**
     * Applies a quote symbol (&gt;) in front of each affected text line.
     */
    public static String markTextAsBlockWithGreaterSymbol(final String text)
    {
        // Trimming first drops leading and trailing blank lines; empty or null input returns "".
        String textLoc = Strings.nullToEmpty(text).trim();
        if (textLoc.isEmpty())
        {
            return textLoc;
        }
        
        StringBuilder b = new StringBuilder();
        
        boolean first = true;
        
        for (String line : VStringUtil.splitNl(textLoc))
        {
            if (first)
            {
                first = false;
            }
            else
            {
                b.append(NL);
            }
            // Lines already starting with ">" stay unchanged. Blank lines get ">" with no trailing
            // space, so "a\n\n>b" becomes "> a", ">", ">b".
            if (!line.startsWith(TEXT_MARKER))
            {
                b.append(TEXT_MARKER);
                if (!line.trim().isEmpty())
                {
                    b.append(SPACE);
                }
            }
            b.append(line);
        }
        
        return b.toString();
    }
    
    /**
     * The first line gets no indentation. "a\r\nb" with "  " gives "a", NL, "  b".
     */
    public static String correctIndentationOfNewLines(final String srcParam, final String indentation)
    {
        String src = Strings.nullToEmpty(srcParam).trim();
        // quoteReplacement keeps "$" or "\" in NL or indentation from being read as group
        // references.
        return NEW_LINE_PATTERN.matcher(src).replaceAll(Matcher.quoteReplacement(NL + indentation));
    }
    
    public static String correctIndentationOfNewLines(final String src)
    {
        return correctIndentationOfNewLines(src, DEFAULT_INDENT);
    }
    
    public static String correctIndentationOfNewLinesIncludingFirst(final String src)
    {
        // Also indents the first line, which the plain variant leaves as is.
        return DEFAULT_INDENT + correctIndentationOfNewLines(src, DEFAULT_INDENT);
    }
    
    /**
     * Returns the stack trace of the given thread as string. Skips two stack frames.
     * 
     * @return stack trace
     */
    public static String getStacktrace(final Thread thread)
    {
        // For another thread, the two dropped frames are that thread's own topmost frames.
        return buildStacktraceWithoutThisClass(thread.getStackTrace(), 2);
    }
    
    /**
     * Returns the current stack trace as string. Skips two stack frames.
     * 
     * @return stack trace
     */
    public static String getStacktraceOfCurrentThreadAsString()
    {
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Dropping two frames removes Thread.getStackTrace and this method, so the text starts at
        // the caller.
        return buildStacktraceWithoutThisClass(trace, 2);
    }
    
    private static String buildStacktraceWithoutThisClass(final StackTraceElement[] trace, final int framesToRemove)
    {
        List<StackTraceElement> list = new ArrayList<>(Arrays.asList(trace));
        if (framesToRemove > 0)
        {
            // Math.min keeps short traces from failing; a trace shorter than framesToRemove yields
            // "".
            list.subList(0, Math.min(framesToRemove, list.size())).clear();
        }
        
        return buildStacktrace(list, new StringBuilder()).toString();
    }
    
    /**
     * Returns null for a null frame; otherwise a line framed by NL such as "created \tat
     * pkg.Cls.m(Cls.java:5)".
     */
    @Nullable
    public static String getCreationLocationAsString(@Nullable StackTraceElement creationFrame)
    {
        if (creationFrame != null)
        {
            StringBuilder b = new StringBuilder();
            b.append(NL);
            b.append("created ");
            b.append(SRC_LOCATION_PRE);
            b.append(creationFrame);
            b.append(NL);
            return b.toString();
        }
        return null;
    }
    
    /**
     * Returns the stack trace of the given exception as string.
     * 
     * @return stack trace
     */
    public static String getStacktraceAsString(final Throwable ex)
    {
        Objects.requireNonNull(ex);
        
        final StringBuilder b = new StringBuilder();
        printStacktrace(ex, b);
        return b.toString();
    }
    
    public static StringBuilder printStacktrace(final Throwable ex, final StringBuilder builder)
    {
        StackTraceElement[] trace = ex.getStackTrace();
        return printStacktrace(trace, builder);
    }
    
    public static StringBuilder printStacktrace(final StackTraceElement[] stackTrace, final StringBuilder builder)
    {
        builder.append("Stacktrace:").append(NL);
        return buildStacktrace(Arrays.asList(stackTrace), builder);
    }
    
    /**
     * One "\tat " line per frame. A negative line number counts as unknown and prints only the
     * file name; without a file name it prints "(Unknown Source)".
     */
    static StringBuilder buildStacktrace(final Iterable<StackTraceElement> stackTrace, final StringBuilder builder)
    {
        for (StackTraceElement ste : stackTrace)
        {
            builder.append(SRC_LOCATION_PRE);
            final String content = ste.getClassName()
                + "."
                + ste.getMethodName()
                + (ste.isNativeMethod()
                    ? "(Native Method)"
                    : (ste.getFileName() != null && ste.getLineNumber() >= 0)
                        ? "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")"
                        : ste.getFileName() != null ? "(" + ste.getFileName() + ")" : "(Unknown Source)");
            
            builder.append(content).append(NL);
        }
        return builder;
    }
    
    /**
     * Wrappers whose message only restates a cause. The message collector skips them when they
     * have a cause.
     */
    public static boolean isWrapperException(@Nullable final Throwable ex)
    {
        // UndeclaredThrowableException and InvocationTargetException are crap but can be useful for backtraces and
        // helpful for many users
        if (ex instanceof UndeclaredThrowableException)
        {
            return true;
        }
        if (ex instanceof InvocationTargetException)
        {
            return true;
        }
        if (ex instanceof UncheckedExecutionException)
        {
            return true;
        }
        if (ex instanceof ExecutionException)
        {
            return true;
        }
        if (ex instanceof CompletionException)
        {
            return true;
        }
        return false;
    }
    

    /**
     * Builds a pseudo frame that prints as "<fileType>.file(<fileName>:<line>)", for example
     * "src.file(input.txt:1)".
     */
    public static void addFileLineStackFrame(final Throwable ex, final String fileType, final String fileName, final int line)
    {
        // Resemble file:line
        StackTraceElement newStackElement = new StackTraceElement(fileType, "file", fileName, line);
        addStackTraceElement(ex, newStackElement);
    }
    
    /**
     * Helper method that adds the given source file to the stack trace. This can be useful when wrapping exceptions and wanting
     * to provide more details on an exception occurring in some operation.
     */
    public static void addSourceFileToStacktrace(final Throwable ex, final File sourceFile)
    {
        // Only the file name is used, without its directory, and the line is always 1.
        addFileLineStackFrame(ex, SOURCE_FILE, sourceFile.getName(), 1);
    }
    
    /**
     * Runs the code and adds the source file information to any exception thrown.
     *
     * <pre>
     * runWithSourceFileStacktrace(sourceFile, () -&gt; {
     *     // code that may throw ex
     *     throw new ExceptionsOnSteroids();
     * });
     * </pre>
     *
     * will result into a stack trace that will already include sourceFile entries.
     * 
     * @return the result of the callable
     */
    public static <T> T runWithSourceFileStacktrace(final File sourceFile, final Callable<T> code)
    {
        // Checked before the call, so a null file fails before any code runs.
        Objects.requireNonNull(sourceFile);
        try
        {
            return code.call();
        }
        catch (Throwable ex)
        {
            // Errors can be decorated as well:
            addSourceFileToStacktrace(ex, sourceFile);
            // The throwable is decorated in place before it is passed on, so the extra frame
            // travels with the original instance.
            throw VUtil.sneakyThrow(ex);
        }
    }
    
    /**
     * Adds a stack trace element to an exception if it is not already the top.
     * 
     * @param ex
     * @param element
     */
    public static void addStackTraceElement(final Throwable ex, final StackTraceElement element)
    {
        // Has no effect if the throwable was created with a non-writable stack trace.
        StackTraceElement[] stack = ex.getStackTrace();
        // Don't add the file-stack-frame if it is already there. This allows multiple catchers not to fill the stacktrace.
        if (stack.length > 0 && Objects.equals(stack[0].getFileName(), element.getFileName()))
        {
            return;
        }
        StackTraceElement[] newStack = new StackTraceElement[stack.length + 1];
        newStack[0] = element;
        System.arraycopy(stack, 0, newStack, 1, stack.length);
        ex.setStackTrace(newStack);
    }
    

    /**
     * Adds the given {@code suppressed} throwable as suppressed to the {@code target}, except for
     * <ul>
     * <li>{@code null} values
     * <li>the exact same object (<code>target == suppressed</code>)
     * </ul>
     * 
     * Has no effect, if respective cases apply.
     * 
     * @param target
     *            not null
     * @param suppressed
     *            nullable
     */
    public static void addSuppressed(final Throwable target, @Nullable final Throwable suppressed)
    {
        // Both guards are needed: Throwable.addSuppressed throws on null and on self-suppression.
        Objects.requireNonNull(target);
        if (suppressed == null)
            return;
        if (target == suppressed)
            return;
        
        // Exception.addSuppressed prevents adding itself
        // but not recursive addition
        target.addSuppressed(suppressed);
    }
    
    /**
     * Searches the cause chain only; an InterruptedException among suppressed exceptions is not
     * found.
     */
    public static boolean isInterruptedException(@Nullable final Throwable ex)
    {
        if (ex == null)
        {
            return false;
        }
        
        return ExceptionUtil.getCausalChain(ex).stream().anyMatch(e -> e instanceof InterruptedException);
    }
    
    /**
     * Rethrows the given exception if an interrupted exception exists in its causal chain.
     */
    @JacocoExcludeGenerated("uncoverable")
    public static void throwIfIsInterruptedException(final Throwable ex)
    {
        if (ExceptionUtil.isInterruptedException(ex))
        {
            // Rethrows the given exception as a whole, not the InterruptedException found in its
            // chain. Null input never throws.
            throw VUtil.sneakyThrow(ex);
        }
    }
}
