/*
 * Checks TempFileService, a singleton that creates temp folders as root, instance folder, origin
 * folder and temp folder, and that removes them on cleanup. Each test replaces the singleton with
 * a fresh root named by nanoTime so runs do not collide, and deletes that root afterwards.
 */
package com.vector.davinci.util.io.temp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.davinci.util.io.VFileUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TempFileServiceTest {

    private static final ITempFileOrigin ORIGIN = ITempFileOrigin.of("renderer");

    /**
     * System.nanoTime makes the root name differ between tests and between runs.
     */
    private final String rootName = "davinci-test-" + System.nanoTime();

    private TempFileService service;

    @BeforeEach
    void init() {
        // replacingInit installs a new instance even when one already exists, while init refuses,
        // as the first test shows.
        service = TempFileService.replacingInit(rootName, "instance");
    }

    @AfterEach
    void deleteRoot() {
        // The root can be null or missing, for example after a failed initialization.
        if (service.rootDir != null && Files.exists(service.rootDir)) {
            VFileUtil.deleteDirectoryTree(service.rootDir);
        }
    }

    @Test
    void tempFoldersAreCreatedUnderTheOriginOfTheInstanceFolder() {
        Path first = service.createTempFolder(ORIGIN, "img");
        Path second = service.createTempFolder(ORIGIN);

        assertTrue(Files.isDirectory(first));
        assertEquals("renderer", first.getParent().getFileName().toString());
        // Three levels up from a temp folder lies the root.
        assertEquals(service.rootDir, first.getParent().getParent().getParent());
        // The name is the given prefix, a number and a counter that starts at 0.
        assertTrue(first.getFileName().toString().matches("img-\\d+-0"), first.toString());
        // Both folders share one origin folder.
        assertEquals(first.getParent(), second.getParent());
        assertTrue(first.getParent().getParent().getFileName().toString().startsWith("instance-"));
        assertSame(service, TempFileService.getInstance());
        // A second plain init is refused because an instance is already set.
        assertThrows(IllegalStateException.class, () -> TempFileService.init(rootName, "other"));
    }

    @Test
    void cleanupRemovesUnlockedInstanceFoldersOnly() throws Exception {
        Path own = service.createTempFolder(ORIGIN).getParent().getParent();
        // A foreign instance folder that holds a file named like a lock is still removed, while
        // the service's own folder stays.
        Path stale = Files.createDirectories(service.rootDir.resolve("instance-1").resolve("renderer"));
        Files.createFile(stale.getParent().resolve("tmp.~lock"));

        service.cleanupExistingUnusedInstanceFolders();

        assertFalse(Files.exists(stale.getParent()));
        assertTrue(Files.isDirectory(own));
        // The service's own instance folder must still be valid after the cleanup.
        service.ensureInstanceFolderIsValid();

        // The sync cleanup deletes the service's own instance folder, after which the service
        // reports it as invalid.
        service.cleanTempFoldersSync();

        assertFalse(Files.exists(own));
        assertThrows(IllegalStateException.class, service::ensureInstanceFolderIsValid);
    }

    @Test
    void cleanupInTheSystemTempFolderKeepsForeignFolders(@TempDir Path systemTemp) throws Exception {
        String systemTempBefore = System.getProperty("java.io.tmpdir");
        // java.io.tmpdir is pointed at a JUnit folder so the service with no root name uses it;
        // the finally block restores the property.
        System.setProperty("java.io.tmpdir", systemTemp.toString());
        try {
            // A null root name places instance folders directly in the system temp folder.
            TempFileService inSystemTemp = TempFileService.replacingInit(null, "instance");
            Path own = inSystemTemp.createTempFolder(ORIGIN).getParent().getParent();
            Path foreign = Files.createDirectory(systemTemp.resolve("other-program"));

            inSystemTemp.cleanTempFoldersSync();

            assertFalse(Files.exists(own));
            // Cleanup there must remove only the service's own folders.
            assertTrue(Files.isDirectory(foreign));
        } finally {
            System.setProperty("java.io.tmpdir", systemTempBefore);
        }
    }

    @Test
    void keptTempFoldersSurviveTheCleanup() {
        Path folder = service.createTempFolder(ORIGIN);
        // The keep flag makes the cleanup leave the folders in place.
        service.setKeepTmpFolders(true);

        service.cleanTempFoldersSync();

        assertTrue(Files.isDirectory(folder));
    }

    @Test
    void originsWithoutNameAreRefused() {
        // An origin needs a non-empty name, and null origins or origins supplying "" or null are
        // refused with the exception types shown.
        assertThrows(IllegalArgumentException.class, () -> ITempFileOrigin.of(""));
        assertThrows(IllegalArgumentException.class, () -> ITempFileOrigin.of(null));
        assertThrows(NullPointerException.class, () -> service.createTempFolder(null));
        assertThrows(IllegalArgumentException.class, () -> service.createTempFolder(() -> "", "p"));
        assertThrows(NullPointerException.class, () -> service.createTempFolder(() -> null));
    }

    @Test
    void aFailedInitializationIsReportedOnUse() throws Exception {
        Path blocker = Files.createTempFile("davinci-blocker", null);
        try {
            // The root path runs through a regular file, so it cannot be created; replacingInit
            // still returns, and the failure surfaces on first use.
            TempFileService failed = TempFileService.replacingInit(blocker.getFileName() + "/root", "instance");

            IllegalStateException ex = assertThrows(IllegalStateException.class, () -> failed.createTempFolder(ORIGIN));
            assertTrue(ex.getMessage().startsWith("Initialization of TempFileService failed"), ex.getMessage());
            assertThrows(IllegalStateException.class, failed::ensureInstanceFolderIsValid);
        } finally {
            // The blocker file lives in the default temp folder, so it is deleted here.
            Files.delete(blocker);
        }
    }
}
