package com.vector.davinci.util.io;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Handles read-only problem depending on the underlying <code>FileStore</code>.
 */
@ThreadSafe
class ReadOnlyFilePermissionRemover {

    /**
     * Unmodifiable, Sorted in the order in which the enum constants are defined.
     */
    private static final Set<PosixFilePermission> posixAllFileReadWritePermissions = Sets.immutableEnumSet(Arrays.asList(PosixFilePermission.values()));

    /**
     * @param path should be part of a POSIX or Windows file system.
     * @throws IOException If the <code>FileStore</code> object could not be obtained or is not in the same file store as
     *         the given file.
     * @throws IllegalArgumentException If no <code>FileStore</code> was found with {@link FileStore#supportsFileAttributeView(Class)}
     */
    public void removeReadOnlyPermission(Path path) throws IOException {
        FileStore fileStore = Files.getFileStore(Objects.requireNonNull(path));
        // DOS is checked first. On a store that supports both views, only the readonly flag is
        // cleared and the POSIX bits stay as they are.
        if (fileStore.supportsFileAttributeView(DosFileAttributeView.class)) {
            Files.setAttribute(path, "dos:readonly", false);
        } else if (fileStore.supportsFileAttributeView(PosixFileAttributeView.class)) {
            // Replaces the whole permission set, granting read, write and execute to owner, group
            // and others, not just write.
            Files.setPosixFilePermissions(path, posixAllFileReadWritePermissions);
        } else {
            // IllegalArgumentException is unchecked, so callers catching only IOException will not
            // see it.
            throw new IllegalArgumentException("The platform with the file store " + fileStore.name() + " is not supported to remove read only permissions.");
        }
    }
}
