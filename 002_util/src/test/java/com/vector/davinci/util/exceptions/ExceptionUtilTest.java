/*
 * Pins down how ExceptionUtil turns exceptions into text and searches them. This covers
 * cause-chain messages, suppressed messages, block and indentation formatting, stack trace text,
 * source-file frames and interruption checks. Expected strings are built with the platform
 * separator, since "\r\n" and "\n" in the inputs come out as that separator.
 */
package com.vector.davinci.util.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class ExceptionUtilTest
{
    /**
     * Equals System.lineSeparator, the separator every expected result is built with.
     */
    private static final String NL = System.lineSeparator();
    
    @Test
    void messagesOfTheCauseChainAreJoinedOncePerLine()
    {
        Exception root = new IOException("read file");
        Exception middle = new IllegalStateException("Cannot read file x\r\nsecond line", root);
        Exception wrapper = new ExecutionException("wrapper text", middle);
        Exception top = new RuntimeException("Loading failed", wrapper);
        
        // Trace: "Loading failed" is kept and the ExecutionException's "wrapper text" is left out.
        // The middle message's "\r\n" becomes NL, and the root's "read file" does not appear
        // again, since "Cannot read file x" already contains it.
        assertEquals("Loading failed" + NL + "Cannot read file x" + NL + "second line",
            ExceptionUtil.getMessagesOfAllExceptionsIncludingInner(top));
    }
    
    @Test
    void messageCollectionStopsAtAnExceptionAggregatingItsCauses()
    {
        class Aggregating extends RuntimeException implements IExceptionAggregatesCauseChainInMessage
        {
            private static final long serialVersionUID = 1L;
            
            Aggregating(Throwable cause)
            {
                super("all in one", cause);
            }
        }
        // Aggregating implements the marker interface, so collection stops at its message and the
        // inner "inner" is not added.
        Exception ex = new RuntimeException("outer", new Aggregating(new IOException("inner")));
        
        assertEquals("outer" + NL + "all in one", ExceptionUtil.getMessagesOfAllExceptionsIncludingInner(ex));
    }
    
    @Test
    void withoutAnyMessageTheExceptionItselfIsPrinted()
    {
        // A null exception gives an empty string, not an error.
        assertEquals("", ExceptionUtil.getMessagesOfAllExceptionsIncludingInner(null));
        // Without any message, the class name is printed instead.
        assertEquals("java.lang.IllegalStateException",
            ExceptionUtil.getMessagesOfAllExceptionsIncludingInner(new IllegalStateException()));
        // The wrapper has a null target and only its own message, and that message is returned.
        InvocationTargetException lonelyWrapper = new InvocationTargetException(null, "only me");
        assertEquals("only me", ExceptionUtil.getMessagesOfAllExceptionsIncludingInner(lonelyWrapper));
    }
    
    @Test
    void messagesOfSuppressedAreJoined()
    {
        Exception ex = new Exception("main");
        ex.addSuppressed(new IOException("first\nclose"));
        ex.addSuppressed(new IOException());
        ex.addSuppressed(new IOException("second"));
        
        // Each suppressed message is split onto its own lines, the message-less IOException adds
        // nothing, and the main message is not included.
        assertEquals("first" + NL + "close" + NL + "second", ExceptionUtil.getMessagesOfSuppressed(ex));
    }
    
    @Test
    void addSuppressedIgnoresNullAndItself()
    {
        Exception ex = new Exception();
        // Null and the exception itself are ignored, although Throwable.addSuppressed would throw
        // for both.
        ExceptionUtil.addSuppressed(ex, null);
        ExceptionUtil.addSuppressed(ex, ex);
        assertEquals(0, ex.getSuppressed().length);
        
        IOException suppressed = new IOException("s");
        ExceptionUtil.addSuppressed(ex, suppressed);
        assertSame(suppressed, ex.getSuppressed()[0]);
    }
    
    @Test
    void textIsMarkedAsBlockWithGreaterSymbol()
    {
        // From "\n a\n\n>b\n\n" the outer empty lines vanish, the inner empty line becomes a lone
        // ">", and the result has no trailing separator.
        assertEquals("> a" + NL + ">" + NL + ">b", ExceptionUtil.markTextAsBlockWithGreaterSymbol("\n a\n\n>b\n\n"));
        assertEquals("", ExceptionUtil.markTextAsBlockWithGreaterSymbol(null));
    }
    
    @Test
    void newLinesAreIndented()
    {
        // The outer spaces are trimmed, both "\r\n" and "\n" become NL, and every line after the
        // first gets two leading spaces.
        assertEquals("a" + NL + "  b" + NL + "  c", ExceptionUtil.correctIndentationOfNewLines(" a\r\nb\nc "));
        assertEquals("  a" + NL + "  b", ExceptionUtil.correctIndentationOfNewLinesIncludingFirst("a\nb"));
        // The indent "$1" comes out literally, so it is not read as a regex group reference.
        assertEquals("a" + NL + "$1b", ExceptionUtil.correctIndentationOfNewLines("a\nb", "$1"));
    }
    
    @Test
    void stackTraceTextNamesEveryFrame()
    {
        Exception ex = new Exception();
        ex.setStackTrace(new StackTraceElement[] {
            new StackTraceElement("pkg.Cls", "run", "Cls.java", 5),
            new StackTraceElement("pkg.Cls", "noLine", "Cls.java", -1),
            new StackTraceElement("pkg.Cls", "noFile", null, 3),
            new StackTraceElement("pkg.Cls", "nat", "Cls.java", -2) });
        
        // Each frame ends with NL. A missing file prints "Unknown Source", line -1 drops the
        // number, and -2 prints "Native Method", as StackTraceElement.toString does.
        assertEquals("Stacktrace:" + NL
            + "\tat pkg.Cls.run(Cls.java:5)" + NL
            + "\tat pkg.Cls.noLine(Cls.java)" + NL
            + "\tat pkg.Cls.noFile(Unknown Source)" + NL
            + "\tat pkg.Cls.nat(Native Method)" + NL, ExceptionUtil.getStacktraceAsString(ex));
    }
    
    @Test
    void currentStackTraceStartsAtTheCaller()
    {
        String trace = ExceptionUtil.getStacktraceOfCurrentThreadAsString();
        
        // The helper's own frames must be left out, so the trace begins at this test method.
        assertTrue(trace.startsWith("\tat " + getClass().getName() + ".currentStackTraceStartsAtTheCaller("), trace);
    }
    
    @Test
    void runWithSourceFileStacktraceRethrowsTheOriginalWithTheFileFrame()
    {
        IOException original = new IOException("bad input");
        File file = new File("some/dir/input.txt");
        
        // The same IOException object is rethrown after a frame for the file is placed on top of
        // its stack trace.
        IOException thrown = assertThrows(IOException.class, () -> ExceptionUtil.runWithSourceFileStacktrace(file, () -> {
            throw original;
        }));
        
        assertSame(original, thrown);
        assertEquals("src.file(input.txt:1)", thrown.getStackTrace()[0].toString());
        
        // A second catcher does not add the same frame again.
        ExceptionUtil.addSourceFileToStacktrace(thrown, file);
        assertEquals("input.txt", thrown.getStackTrace()[0].getFileName());
        // The second frame is the former top frame, so the second call added no duplicate file
        // frame.
        assertFalse("input.txt".equals(thrown.getStackTrace()[1].getFileName()));
        
        // When nothing is thrown, the result passes through unchanged.
        assertEquals("ok", ExceptionUtil.runWithSourceFileStacktrace(file, () -> "ok"));
    }
    
    @Test
    void interruptedExceptionIsFoundInTheCauseChainOnly()
    {
        Exception chained = new RuntimeException(new IOException(new InterruptedException()));
        Exception suppressing = new RuntimeException();
        suppressing.addSuppressed(new InterruptedException());
        
        assertTrue(ExceptionUtil.isInterruptedException(chained));
        // An InterruptedException that appears only among suppressed exceptions does not count.
        assertFalse(ExceptionUtil.isInterruptedException(suppressing));
        assertFalse(ExceptionUtil.isInterruptedException(null));
        // The exception is thrown as it is, not wrapped.
        assertSame(chained, assertThrows(RuntimeException.class, () -> ExceptionUtil.throwIfIsInterruptedException(chained)));
        // Must return normally, since no interruption is in the cause chain.
        ExceptionUtil.throwIfIsInterruptedException(suppressing);
    }
    
    @Test
    void exceptionTypesAreFoundInCausesBeforeSuppressed()
    {
        IllegalStateException deepCause = new IllegalStateException("cause");
        Exception top = new Exception(new IOException(deepCause));
        top.addSuppressed(new IllegalStateException("suppressed"));
        
        // The cause chain is searched before suppressed exceptions, so the deep cause is found
        // rather than the suppressed IllegalStateException.
        assertSame(deepCause,
            ExceptionUtil.findExceptionOfTypeInCauseChainAndSuppressed(top, IllegalStateException.class).get());
        assertTrue(ExceptionUtil.hasExceptionTypeInCauseChain(top, IOException.class));
        assertFalse(ExceptionUtil.hasExceptionTypeInCauseChain(top, ArithmeticException.class));
        // The chain lists the exception itself first and then each cause down to the root.
        assertEquals(List.of(top, top.getCause(), deepCause), ExceptionUtil.getCausalChain(top));
    }
}
