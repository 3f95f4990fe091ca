/*
 * Covers ThreadLocalOverridable, whose closable contexts stack per thread, and ZipFileWrapper,
 * which finds entries whichever slash the requested name uses.
 */
package com.vector.davinci.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTest {

    @Test
    void nestedContextsAreResetInTurn() throws Exception {
        ThreadLocalOverridable<String> context = new ThreadLocalOverridable<>();

        // Each provide call returns a handle that restores the former context on close, so nested
        // try blocks unwind in reverse order.
        try (ISafeAutoCloseable outer = context.provideContextForCurrentThread("outer")) {
            try (ISafeAutoCloseable inner = context.provideContextForCurrentThread("inner")) {
                assertEquals("inner", context.getCurrentContext("default"));
                // A thread started inside the contexts sees none of them, since the values are
                // kept per thread.
                Thread other = new Thread(() -> assertFalse(context.getCurrentContext().isPresent()));
                other.start();
                other.join();
            }
            // Closing the inner handle brings back "outer".
            assertEquals(Optional.of("outer"), context.getCurrentContext());
        }
        // With all handles closed, the fallback argument is returned.
        assertEquals("default", context.getCurrentContext("default"));
    }

    @Test
    void zipEntriesAreFoundWithEitherSeparator(@TempDir Path dir) throws Exception {
        File zip = dir.resolve("test.zip").toFile();
        // The names are written as UTF-8 so the "ä" entry keeps its name; both entries are empty.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), StandardCharsets.UTF_8)) {
            out.putNextEntry(new ZipEntry("linux/ä.txt"));
            out.putNextEntry(new ZipEntry("windows\\b.txt"));
        }

        try (ZipFileWrapper wrapper = new ZipFileWrapper(zip)) {
            // A backslash in the query finds an entry stored with a slash, and the reverse also
            // works.
            assertEquals("linux/ä.txt", wrapper.getEntry("linux\\ä.txt").getName());
            assertEquals("windows\\b.txt", wrapper.getEntry("windows/b.txt").getName());
            // A missing entry gives null rather than an exception.
            assertNull(wrapper.getEntry("missing/c.txt"));
        }
    }
}
