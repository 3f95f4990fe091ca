package com.vector.davinci.util.base;

/**
 * Small language helpers shared by all parts.
 */
public final class VUtil
{
    /**
     * The line separator of this platform.
     */
    public static final String NL = System.lineSeparator();
    
    private VUtil()
    {
    }
    
    /**
     * Casts without a compiler warning at the call site; a wrong type fails where the result is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> T uncheckedCast(final Object object)
    {
        return (T) object;
    }
    
    /**
     * Throws the given throwable unchanged, even a checked one, without declaring it. The return type lets callers
     * write {@code throw VUtil.sneakyThrow(ex);}; the method never returns.
     */
    public static RuntimeException sneakyThrow(final Throwable throwable)
    {
        throw VUtil.<RuntimeException> throwAs(throwable);
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T throwAs(final Throwable throwable) throws T
    {
        throw (T) throwable;
    }
}
