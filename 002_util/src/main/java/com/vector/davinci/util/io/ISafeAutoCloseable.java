package com.vector.davinci.util.io;

/**
 * An {@link AutoCloseable} whose close throws no checked exception, for try-with-resources without a catch.
 */
@FunctionalInterface
public interface ISafeAutoCloseable extends AutoCloseable {

    @Override
    void close();
}
