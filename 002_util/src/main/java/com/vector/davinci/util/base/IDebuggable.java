package com.vector.davinci.util.base;

/**
 * Usually, classes simply implement toString() to provide a human-readable dump of all its data. While that is nice for
 * "debug-prints" it is not suitable in cases where toString() may never expose confidential/secure data because it
 * could show up in log files etc. Therefore, this IDebuggable interface exists. It can be used in any situation where
 * it's safe to display arbitrary data.
 * <p>
 * A typical use would be the usage in some audit-messages, like events like "user xyz changed the address of John Doe".
 * Any runtime objects potentially containing such critical data may be used as "debug-strings".
 */
public interface IDebuggable
{
    /**
     * Creates a debuggable string representation of this object. In contrast to toString(), this method exposes whatever
     * data available.
     * 
     * @return debug text data
     */
    String toDebugString();
}
