package com.vector.davinci.util.io.temp;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.reflect.Reflection;
import com.vector.davinci.util.annotations.JacocoExcludeGenerated;
import com.vector.davinci.util.base.VImmutablePair;
import com.vector.davinci.util.base.VUtil;
import com.vector.davinci.util.exceptions.ExceptionUtil;
import com.vector.davinci.util.io.VFileUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages different layers of temporary folders:
 * <ul>
 * <li>root temp folder</li>
 * <li>instance folder</li>
 * <li>img or computation temp folders, each created by a specific subsystem
 * </ul>
 * <p>
 * Each instance gets two folders:
 * <ul>
 * <li>a sub folder in the root temp folder, which is named by the instanceTmpLoc name. In this folder a lock file is created.
 * This folder will not be deleted as long as the lock file is hold and the instance tries to get a lock for its own
 * folder.</li>
 * <li>a sub folder in the instance folder, which is named by the caller. Folders in the System Temp are parallel safe
 * and do not clash with other folders.</li>
 * </ul>
 */
@ThreadSafe
public final class TempFileService implements ITempFileService {

    /** error to be shown if initialization failed */
    private static final String ERROR_MSG = "Initialization of TempFileService failed and can not be used, please restart the tool.";

    /** logger of the class */
    private static final Logger logger = LoggerFactory.getLogger(TempFileService.class);

    /** Default time to sleep in between retries in ms */
    private static final int DEFAULT_SLEEP_TIME = 5;

    /**
     * This is the standard JVM property holding the system temp directory.
     */
    private static final String SYSTEM_TMPDIR = "java.io.tmpdir";

    /** Name of the root temp location global lock file. */
    private static final String GLOBAL_LOCK = "global.~lock";

    /** Name of the temp folder lock file of an instance temp folder. */
    private static final String INSTANCE_FILE_LOCK = "tmp.~lock";

    /**
     * The maximum number of attempts to create a unique temporary directory.
     */
    private static final int TEMP_DIR_ATTEMPTS = 10_000;

    /**
     * The Number of retries to lock a file. There is one method with a dynamic time (from sleep constant) which should
     * be called with this retries parameter.
     *
     * @see #DEFAULT_SLEEP_TIME
     */
    private static final int LOCK_RETRIES = 100;

    /**
     * This is only read or written inside the static synchronized methods, which lock on the
     * class.
     */
    @GuardedBy("class lock")
    private static TempFileService instance = null;
    /**
     * When this is non-null, rootDir, instanceTmp and fileLock may be null. Every public entry
     * point must call ensureNoLoadingError before touching them.
     */
    private final Throwable loadError;
    private final String instancePrefix;
    private final String rootName;
    private final Path instanceTmp;

    /** Lock to the instanceTmpLoc folder. */
    private final FileLock fileLock;
    /**
     * This is written from any thread and read by the shutdown hook thread, so it must be
     * volatile.
     */
    private volatile boolean keepTempFolders = false;

    /**
     * The location, where the instance temp location will be created next to each other. This is location is parallel
     * safe. Only this class knows about it. Also called root temp folder.
     */
    @VisibleForTesting
    final Path rootDir;

    /**
     * Constructor which creates a new temp folder and locks it.
     *
     * @param instancePrefix
     *            Name of the instance temp folder. If empty, the name is only the time based suffix.
     */
    private TempFileService(@Nullable final String root, final String instancePrefix) {

        // This forces VFileUtil's static initialization now rather than on first use inside the
        // shutdown hook, which calls VFileUtil to delete folders.
        Reflection.initialize(VFileUtil.class);

        Path rootTmpLoc = null;
        Path instanceTmpLoc = null;
        FileLock fileLockLoc = null;
        Throwable loadErrorLoc = null;
        this.rootName = root;
        this.instancePrefix = instancePrefix;

        // Try creating the lock. If this fails, the tool will not run properly.
        try {
            // The root folder must exist before the instance folder can be created and locked
            // inside it.
            rootTmpLoc = createRootTmpFolderExists();
            VImmutablePair<Path, FileLock> pair = createInstanceTmpFolder(rootTmpLoc);
            fileLockLoc = Preconditions.checkNotNull(pair.getSecond());
            instanceTmpLoc = Preconditions.checkNotNull(pair.getFirst());

            // Cleanup temp folders at jvm shutdown
            final ShutDownHook jvmShutDownHook = new ShutDownHook(this);
            // The hook is registered only after the lock is held. If init fails, no hook runs
            // cleanup against null fields.
            Runtime.getRuntime().addShutdownHook(jvmShutDownHook);
        } catch (Throwable ex) {// Not finalize this (Nonnull fields will be null)
            logger.error(ERROR_MSG, ex);
            loadErrorLoc = ex;
        }
        this.loadError = loadErrorLoc;
        this.fileLock = fileLockLoc;
        this.rootDir = rootTmpLoc;
        this.instanceTmp = instanceTmpLoc;
    }

    /** Returns the singleton instance; fails if init() was not called before. */
    @SuppressFBWarnings("MS")
    public static synchronized TempFileService getInstance() throws IllegalStateException {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("TempFileService holds no TempFileService, please call init() method first.");
        }
    }

    /**
     * Creates the singleton instance; fails if it already exists.
     */
    public static synchronized TempFileService init(@Nullable final String root, final String instancePrefix)
            throws IllegalStateException {

        // A null prefix is rejected here, while an empty prefix yields a folder name made of the
        // time suffix only.
        Objects.requireNonNull(instancePrefix);

        if (instance != null) {
            throw new IllegalStateException("TempFileService already holds a TempFileService, please call getInstance"
                    + " method to access the TempFileService.");
        }

        return replacingInit(root, instancePrefix);
    }

    /**
     * Creates (or replaces) the singleton instance in this class. This is for testcases. You should never call this in a
     * non test context.
     */
    @VisibleForTesting
    static synchronized TempFileService replacingInit(@Nullable final String root, final String instancePrefix) {
        instance = new TempFileService(root, instancePrefix);
        return instance;
    }

    private void ensureNoLoadingError() throws IllegalStateException {

        if (loadError != null) {
            throw new IllegalStateException(
                    ERROR_MSG + ExceptionUtil.getMessagesOfAllExceptionsIncludingInner(loadError), loadError);
        }

    }

    /**
     * Creates the root tmpFolder, checking existence everywhere and retry to create it once more.
     *
     * @throws IOException
     *             Exception, if the real path of the root temp folder could not be resolved.
     */
    private Path createRootTmpFolderExists() throws IOException {

        File tempDir;

        // With a null root, the system temp folder itself becomes rootDir. Cleanup then removes only
        // the instance folders there, the ones with a lock file, and this instance's own.
        if (rootName == null) {
            tempDir = getSystemTempFolder();
        } else {
            tempDir = new File(getSystemTempFolder(), this.rootName);
        }

        final Path tempPath = tempDir.toPath();
        createRootTempFolder(tempPath, false);

        // This resolves symbolic links, so rootDir and the paths built from it are canonical. It
        // throws IOException if the folder is missing.
        return tempPath.toRealPath();
    }

    /** Resolves the system temp folder as File and checks that it exists. */
    public File getSystemTempFolder() {
        final String tempFileStr = System.getProperty(SYSTEM_TMPDIR);
        return ensureSystemTempFolderExists(tempFileStr);
    }

    /** TESTABLE method to resolve the system temp folder, fallback TMP folder will be generated, if needed. */
    @JacocoExcludeGenerated("Not coverable in all cases")
    @VisibleForTesting
    File ensureSystemTempFolderExists(String tempFileStr) {

        // Cleanup
        tempFileStr = sanitizeTempFolderPath(tempFileStr);
        // ensure folder is there and if needed use Java function to get a TEMP folder...
        File sysTempFolder = new File(tempFileStr).getAbsoluteFile();

        if (!sysTempFolder.isDirectory()) {
            if (!sysTempFolder.mkdirs()) {
                try {
                    // Fallback when the configured folder can neither be found nor created: a
                    // fresh temp folder is made with rootName as prefix (null is allowed).
                    sysTempFolder = Files.createTempDirectory(this.rootName).toFile();

                    if (!sysTempFolder.isDirectory()) {
                        throw new IOException("Unable to create temporary root folder as fallback.");
                    }

                } catch (IOException ex) {
                    throw new IllegalStateException(
                            "The system temp folder does not exist " + sysTempFolder + " and no TEMP folder could be"
                                    + " created. The resolved folder from " + SYSTEM_TMPDIR + " was " + tempFileStr,
                            ex);
                }
            }
        }
        return sysTempFolder;
    }

    /**
     * Creates the root temp folder.
     *
     * @param tempPath
     *            path of the root temp folder
     * @param isRetryAttempt
     *            true if it was retried, not for the first try.
     */
    @JacocoExcludeGenerated("Not coverable in all cases")
    @VisibleForTesting
    void createRootTempFolder(final Path tempPath, final boolean isRetryAttempt) {

        // createDirectory does not create parents, so the system temp folder must already exist.
        if (!Files.isDirectory(tempPath)) {
            // The creation is tried 2 times.

            try {
                Files.createDirectory(tempPath);
            } catch (IOException ex) {
                // Another process may have created the folder between the check and the create
                // call. This counts as success.
                if (Files.isDirectory(tempPath)) {
                    // It probably DID exist after all;
                    // it was just outdated and was not synced back when we called isDirectory before
                    return;
                }
                // There is exactly one retry; a second failure is fatal.
                if (isRetryAttempt) {

                    throw new IllegalStateException(
                            "The root temp folder does not exist " + tempPath + " and could not be created.", ex);
                } else {
                    createRootTempFolder(tempPath, true);
                }
            }

        }
    }

    private String sanitizeTempFolderPath(String tempFileStr) {

        // Sanitize - Remove illegal characters from Path
        return tempFileStr.replaceAll("[*?\"<>|]", "");
    }

    /**
     * It retries multiple times to create the InstanceTmpFolder. If this is not possible, an detailed error is thrown.
     *
     * @return A lock to the temporary folder and the folder.
     */
    @JacocoExcludeGenerated("Not coverable in all cases")
    @VisibleForTesting
    VImmutablePair<Path, FileLock> createInstanceTmpFolder(final Path tmpLoc) {

        for (int x = 0; x < TEMP_DIR_ATTEMPTS; x++) {
            // remove first 6 digits to improve readability
            final String suffix = String.valueOf(System.currentTimeMillis()).substring(6);
            final File tempDir = new File(tmpLoc.toFile(),
                    Strings.isNullOrEmpty(instancePrefix) ? suffix : instancePrefix + "-" + suffix);

            // This is a cheap check without the lock to skip names already taken. The check is
            // repeated under the global lock before creating.
            if (!tempDir.exists()) {

                Path globalLock = tmpLoc.resolve(GLOBAL_LOCK);
                // A null result means either the global lock was not obtained or creation failed.
                // Both cases move on to the next candidate name.
                VImmutablePair<Path, FileLock> pair =
                        executeLocked(globalLock, () -> createInstanceTempFolderLocked(tempDir));

                if (pair != null) {
                    return pair;
                }
            }
        }

        throw new IllegalStateException(
                "Could not create InstanceTemp folder after " + TEMP_DIR_ATTEMPTS + " retries. Aborted the creation.");
    }

    /**
     * Tries to create the instance temp folder under global lock.
     *
     * @param tempDir
     *            folder candidate, location within the root/instance folder structure
     * @return locked pair, if successful. null if either folder creation or locking failed.
     */
    @JacocoExcludeGenerated("Not coverable in all cases")
    @Nullable
    private VImmutablePair<Path, FileLock> createInstanceTempFolderLocked(File tempDir) {
        // Creating the folder and locking it happen under the global lock. Cleanup scans under the
        // same lock, so it never sees a new folder before its lock file is held.
        if (!tempDir.exists() && tempDir.mkdirs()) {

            final Path newInstanceFolder = tempDir.toPath();

            // This lock and its open channel are kept for the service's lifetime. Other processes
            // read the held lock as "folder in use".
            final FileLock lock = createFileLock(newInstanceFolder.resolve(INSTANCE_FILE_LOCK));

            // On failure the created folder stays. Because its lock is not held, a later cleanup
            // will delete it.
            if (Files.isDirectory(newInstanceFolder) && lock != null && lock.isValid()) {
                return VImmutablePair.create(newInstanceFolder, lock);
            }
        }
        return null;
    }

    private void ensureInstanceFolderExists() {
        if (!Files.isDirectory(this.instanceTmp)) {
            throw new IllegalStateException("The InstanceTemp folder " + this.instanceTmp + " does not exist."
                    + " Please check for exceptions which happened before.");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void ensureInstanceFolderIsValid() {
        ensureNoLoadingError();
        ensureInstanceFolderExists();
        // The lock turns invalid once its channel is closed, for example after cleanup has
        // released it.
        if (!this.fileLock.isValid()) {
            throw new IllegalStateException("The InstanceTemp folder " + this.instanceTmp
                    + " has no valid lock anymore.");
        }
    }

    private void checkParamOrigin(final ITempFileOrigin origin) {
        Preconditions.checkNotNull(origin, "Parameter origin is null");
        // Origins may be other ITempFileOrigin implementations, so the null and empty name checks
        // are repeated here.
        Preconditions.checkNotNull(origin.getCreatedBy(), "Parameter origin.getCreatedBy() is null");
        Preconditions.checkArgument(!origin.getCreatedBy().isEmpty(), "Parameter origin.getCreatedBy() is empty");
    }

    /**
     * Creates a temp folder in the file system which is parallel safe. This temp folder will have an unique name to
     * avoid any clashes. This temp folder is deleted at the end of this program.
     *
     * @param origin
     *            Name of the subsystem who created the temp file. This is needed to identify the parent temp folder of
     *            the created temp folder
     *
     * @return Absolute File for the created temp folder.
     */
    @Override
    public Path createTempFolder(@Nonnull final ITempFileOrigin origin) {
        checkParamOrigin(origin);
        ensureNoLoadingError();
        return createTempFolder(origin, null);
    }

    /**
     * Creates a temp folder in the file system which is parallel safe. This temp folder will have an unique name to
     * avoid any clashes. This temp folder is deleted at the end of this program.
     *
     * @param origin
     *            Name of the subsystem who created the temp file. This is needed to identify the parent temp folder of
     *            the created temp folder
     * @param prefix
     *            Name which can be used added to the created folder.
     * @return Absolute File for the created temp folder.
     */
    @Override
    public Path createTempFolder(@Nonnull final ITempFileOrigin origin, @Nullable final String prefix) {
        checkParamOrigin(origin);
        ensureNoLoadingError();
        ensureInstanceFolderExists();

        // There is one subfolder per subsystem name inside the instance folder. It is created on
        // demand by mkdirs below.
        final File parent = new File(this.instanceTmp.toFile(), origin.getCreatedBy());
        return createTempFolderByParent(parent, origin, prefix);
    }

    /**
     * Creates a temp folder in the given parent folder and checks for parent existence. The created folder is unique.
     * This temp folder is deleted at the end of this program.
     *
     * @param parent
     *            Path of the parent folder. The created folder will be inside this parent folder.
     * @param origin
     *            Name of the subsystem who created the temp file. This is needed to identify the parent temp folder of
     *            the created temp folder
     * @param prefix
     *            Name which can be used added to the created folder.
     * @return Absolute File for the created temp folder.
     */
    @Override
    public Path createTempFolder(final Path parent, final ITempFileOrigin origin, final String prefix) {
        // The parent may lie anywhere. Only folders under rootDir are removed by cleanup.
        return createTempFolderByParent(parent.toFile(), origin, prefix);
    }

    /** Method for creating a folder which has the origin as name. Called from public methods. */
    private Path createTempFolderByParent(final File parentFolder, final ITempFileOrigin origin, final String prefix) {
        // Check params
        checkParamOrigin(origin);
        Preconditions.checkNotNull(parentFolder, "Parameter parentFolder is null");
        ensureNoLoadingError();
        ensureInstanceFolderExists();

        // Create a unique name
        final String p = prefix == null ? "" : prefix + "-";
        // For example, prefix "img" at 1712345678901 ms gives "img-1712345678901-0", then "-1",
        // and so on. The counter separates calls made in the same millisecond.
        final String baseName = p + System.currentTimeMillis() + "-";
        for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
            final File tempDir = new File(parentFolder, baseName + counter);
            // mkdirs returns false for an existing folder, so a name taken by another thread or
            // process is skipped. It also creates the missing origin folder.
            if (tempDir.mkdirs()) {
                // only if created by this thread it is returned, otherwise try to find another free name.
                if (tempDir.isDirectory()) {
                    return tempDir.toPath();
                }
            }
        }
        throw new IllegalStateException("Could not create the requested temp folder" + origin + " after "
                + TEMP_DIR_ATTEMPTS + " retries.");
    }

    /**
     * Cleans all temp folders. (Recursive delete). It blocks until all temp folders were deleted or the retries were
     * exhausted. This method should only be run when there is no other instance active anymore, otherwise the
     * folders which are used by the other instances will be deleted.
     */
    @VisibleForTesting
    void cleanTempFoldersSync() {

        // rootDir is null when initialization failed. In that case there is nothing to clean and
        // no lock to release.
        if (!this.keepTempFolders && rootDir != null && rootDir.toFile().exists()) {
            cleanupTempFolders();
        }
    }

    /**
     * Removes all temp folders and locks of this temp file service. It should be called on shutdown.
     *
     * It blocks until all temp folders were deleted or the retries were exhausted.
     * <p>
     * This method should only be run when there is no other instance active anymore, otherwise the folders which
     * are used by the other instances will be deleted.
     *
     */
    private void cleanupTempFolders() {
        // The own lock must be released first; otherwise the scan would treat this instance's
        // folder as in use and keep it.
        releaseCurrentLockInstance();
        // This also removes leftovers from earlier processes that ended without cleaning up.
        cleanupExistingUnusedInstanceFolders();
    }

    /**
     * Deletes the instance temp folders which are not used by any other instance.
     *
     * It blocks until all temp folders were deleted or the retries were exhausted.
     *
     */
    public void cleanupExistingUnusedInstanceFolders() {
        List<Path> folderToDelete = new ArrayList<>();

        // Only directories are considered, so the global lock file itself is never deleted.
        DirectoryStream.Filter<Path> filter = path -> Files.isDirectory(path);
        Path lockFile = this.rootDir.resolve(GLOBAL_LOCK);

        // The scan runs under the global lock so no instance folder can be half-created during the
        // check. Deletion happens afterwards, outside the lock.
        executeLocked(lockFile, () -> {

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.rootDir, filter)) {

                for (Path folder : stream) {
                    Path instanceLock = folder.resolve(INSTANCE_FILE_LOCK);
                    // If you can lock the file, it is not used by any instance anymore and it can be removed. In the
                    // system temp folder (no root name), a folder without a lock file is left unless it is our own.
                    if (!hasLock(instanceLock)
                            && (rootName != null || folder.equals(instanceTmp) || Files.exists(instanceLock))) {
                        folderToDelete.add(folder);
                    }
                }
            } catch (IOException ex) {
                // Errors are only logged. Folders collected before the error are still deleted.
                logger.debug("Failed to cleanup instance folder:" + ex.getMessage(), ex);
            }

            return null;
        });

        folderToDelete.forEach(VFileUtil::deleteDirectoryTree);
    }

    /** Releases the lock of the current instanceTmpLoc folder and deletes its lock file. */
    @JacocoExcludeGenerated("Not coverable in all cases")
    private void releaseCurrentLockInstance() {

        try {
            // If releasing fails, the method returns early and the lock file is left in place.
            this.fileLock.release();
            this.fileLock.channel().close();
        } catch (IOException ex) {
            logger.error("Could not release the current instance file lock: " + ex.getMessage(), ex);
            return;
        }

        final Path lockFile = this.instanceTmp.resolve(INSTANCE_FILE_LOCK);
        try {
            VFileUtil.forceDelete(lockFile);
            // Files.delete throws if the file is still present, and that failure is only logged.
            if (Files.isRegularFile(lockFile)) {
                Files.delete(lockFile);
            }
        } catch (IOException | UncheckedIOException ex) {
            logger.debug("Failed to delete lock file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the flag to keep the temp folders and therefore prevents the shutdown hook from deleting them.
     *
     * @param value
     *            if true the temp folder of the current instance won't be cleaned when the JVM exits. If false the temp
     *            folders will be tried to delete.
     */
    @Override
    public void setKeepTmpFolders(final boolean value) {
        this.keepTempFolders = value;
    }

    /**
     * Returns whether the given lockFile is exclusively locked or not.
     *
     * @param lockFile
     *            the path of the file to check
     *
     * @return true, if the file is locked, false if not.
     */
    @JacocoExcludeGenerated("Not coverable in all cases")
    private boolean hasLock(final Path lockFile) {

        // A missing lock file counts as unlocked, so its folder is treated as unused.
        if (!Files.isRegularFile(lockFile)) {
            return false;
        }

        try (RandomAccessFile accessFile = new RandomAccessFile(lockFile.toFile(), "rw")) {

            FileChannel channel = accessFile.getChannel();
            // A null result means another process holds the lock.
            FileLock lock = channel.tryLock();

            if (lock == null) {
                return true;
            }
            // The lock was obtained, so nobody else holds it. Closing the channel releases it
            // again at once.
            if (lock.isValid()) {
                if (lock.channel() != null) {
                    lock.channel().close();
                }
                return false;
            }
        } catch (IOException | OverlappingFileLockException ex) {
            // OverlappingFileLockException means this JVM already holds the lock, so the folder
            // counts as in use.
            return true;
        }

        // An invalid lock is treated as held, which keeps the folder.
        return true;
    }

    /**
     * Locks the given lock file, executes the code under lock and finally releases the lock.
     * <p>
     * It is designed to watch temp folders and therefore is robust to catch exception. (avoid throwing exception)
     * <p>
     * Warning: this method uses sleep.
     *
     * @param lockFile
     *            file to be locked with each call on the method.
     * @param code
     *            a function returning the result to be returned in the case of success.
     * @return the value of code, if locking succeeded, or null as return marker for unsuccessful locking.
     *
     */
    @JacocoExcludeGenerated("Not coverable in all cases")
    private <T> T executeLocked(final Path lockFile, final Supplier<T> code) {

        // This allows up to 100 attempts with 5 ms sleeps, about 500 ms of waiting, before
        // returning null.
        for (int x = 0; x < LOCK_RETRIES; x++) {
            FileLock lock = null;
            try {
                try {
                    lock = createFileLock(lockFile);
                    if (lock == null) {
                        // Sleep a short time and retry it. This increases the chance to get a lock.
                        Thread.sleep(DEFAULT_SLEEP_TIME);
                        continue;
                    }
                    // The supplier runs while the lock is held. If it returns null, the caller
                    // cannot tell that apart from a lock failure.
                    return code.get();
                } finally {
                    if (lock != null) {
                        // An IOException from releasing or closing replaces the pending return
                        // value. It is logged below and the loop runs the supplier again.
                        lock.release();
                        lock.channel().close();
                    }
                }
            } catch (InterruptedException ex) {
                // The InterruptedException is rethrown unchecked so callers do not need to declare
                // it.
                throw VUtil.sneakyThrow(ex);
            } catch (IOException ex) {
                logger.debug("Failed to lock file '" + lockFile + "': " + ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Lock the given file and returns the {@link FileLock}.
     *
     * @param lockFile
     *            to be locked.
     * @return the lock, if the file can be locked, or null, otherwise.
     */
    @Nullable
    @JacocoExcludeGenerated("Not coverable in all cases")
    private FileLock createFileLock(final Path lockFile) {

        try {

            // If another process creates the file between these two calls, createFile throws. The
            // method returns null and the caller retries.
            if (!Files.exists(lockFile)) {
                Files.createFile(lockFile);
            }
            // On success the channel stays open. Closing it releases the lock, so the caller owns
            // both the lock and the channel.
            FileChannel channel = new RandomAccessFile(lockFile.toFile(), "rw").getChannel();

            FileLock fileLockLoc = null;
            try {
                fileLockLoc = channel.tryLock();
            } finally {
                // The channel is closed when no lock was obtained, also when tryLock threw.
                if (fileLockLoc == null) {
                    channel.close();
                }
            }
            return fileLockLoc;

        } catch (OverlappingFileLockException | IOException ex) {
            logger.trace("Could not create / lock the file " + lockFile + ".", ex);
            return null;
        }
    }

    /** Shutdown hook used to clean the temp folders when the JVM exits. */
    @JacocoExcludeGenerated("Not reliably coverable")
    private static class ShutDownHook extends Thread {

        /** The service whose temp folders are cleaned on shutdown. */
        private final TempFileService instance;

        /** Creates a new shutdown hook for the given service. */
        ShutDownHook(final TempFileService instance) {
            super("TempFileServiceShutdownHookThread");
            this.instance = instance;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            try {
                // Every exception is caught so the shutdown hook never fails with an uncaught
                // exception. Errors are logged at error level.
                instance.cleanTempFoldersSync();
            } catch (final Exception e) {
                logger.info("Could not clean " + instance.rootName + " temp folder.");
                logger.debug(e.getMessage(), e);
            } catch (final Error e) {
                logger.error("Could not clean " + instance.rootName + " temp folder.", e);
            }
        }
    }
}
