package com.vector.davinci.util.base;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers for line breaks.
 */
public final class VStringUtil
{
    /**
     * Any line break: "\r\n", a lone "\r" or a lone "\n".
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\r\n|\r|\n");
    
    private VStringUtil()
    {
    }
    
    /**
     * Turns every line break of text into nl.
     */
    public static String normalizeNl(final String text, final String nl)
    {
        return LINE_BREAK.matcher(text).replaceAll(Matcher.quoteReplacement(nl));
    }
    
    /**
     * Splits text at its line breaks. Blank lines in the middle are kept, so "a\n\nb" gives "a", "", "b"; trailing
     * ones are dropped.
     */
    public static List<String> splitNl(final String text)
    {
        return List.of(LINE_BREAK.split(text));
    }
}
