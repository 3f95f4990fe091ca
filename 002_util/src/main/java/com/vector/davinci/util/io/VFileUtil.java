package com.vector.davinci.util.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File helpers that also delete read-only files.
 */
public final class VFileUtil {

    private static final ReadOnlyFilePermissionRemover READ_ONLY_REMOVER = new ReadOnlyFilePermissionRemover();

    private VFileUtil() {
    }

    /**
     * Clears the read-only flag of the file or folder and deletes it.
     *
     * @throws IOException if it is missing or cannot be deleted
     */
    public static void forceDelete(Path path) throws IOException {
        READ_ONLY_REMOVER.removeReadOnlyPermission(path);
        Files.delete(path);
    }

    /**
     * Deletes the folder with all its content, the content first. Failures come out as {@link UncheckedIOException},
     * so this can serve as a {@code Consumer<Path>}.
     */
    public static void deleteDirectoryTree(Path folder) {
        try {
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(folder)) {
                paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path path : paths) {
                forceDelete(path);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
