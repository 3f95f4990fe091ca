package com.vector.davinci.util.io.temp;

import java.nio.file.Path;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Manages different layers of temporary folders:
 * <ul>
 * <li>root temp folder</li>
 * <li>instance folder</li>
 * <li>img or computation temp folders, each created by a specific subsystem
 * </ul>
 *
 * This interface is the common interface. Users which want to use a temp folder should use this interface.
 */
@ThreadSafe
public interface ITempFileService {

    /**
     * Creates a temp folder in the file system which is parallel safe. This temp folder will have an unique name to
     * avoid any clashes.
     *
     * @param origin
     *            Name of the subsystem who created the temp file. This is needed to identify the parent temp folder of
     *            the created temp folder. This is for organization and clean up reasons.
     *
     * @return Absolute {@link Path} for the created temp folder.
     */
    Path createTempFolder(ITempFileOrigin origin);

    /**
     * Similar to {@link #createTempFolder(ITempFileOrigin)} but adds some prefix to the temp folder name.
     *
     * @param origin
     *            Name of the subsystem who created the temp file. This is needed to identify the parent temp folder of
     *            the created temp folder
     * @param prefix
     *            Custom prefix for the folder name that allows identifying the folder even outside the JVM.
     * @return Absolute {@link Path} for the created temp folder.
     */
    Path createTempFolder(ITempFileOrigin origin, String prefix);

    /**
     * Creates a temp folder in the given parent folder that is parallel safe. This temp folder will have an unique name
     * to avoid any clashes. This temp folder is deleted at the end of this program.
     *
     * @param parentFolder
     *            Path of the parent folder. The created folder will be inside this parent folder.
     * @param origin
     *            Name of the subsystem who created the temp file. This is needed to identify the parent temp folder of
     *            the created temp folder
     * @param prefix
     *            Custom prefix for the folder name that allows identifying the folder even outside the JVM.
     * @return Absolute {@link Path} for the created temp folder.
     */
    Path createTempFolder(Path parentFolder, ITempFileOrigin origin, String prefix);

    /**
     * Sets the flag to keep the temp folders and therefore prevents the shutdown hook from deleting them.
     *
     * @param value
     *            if true the temp folder of the current instance won't be cleaned when the JVM exits. If false the temp
     *            folders will be tried to delete.
     */
    void setKeepTmpFolders(boolean value);

    /**
     * makes sure that instanceTmpLoc folder was part of the service creation and the lock was kept (not deleted by
     * cleanup routines).
     * <p>
     * To simplify users code the method throws exceptions which happen at method call (not at service startup!).
     *
     * @throws IllegalStateException
     *             method call fails if initialization of service failed.
     */
    void ensureInstanceFolderIsValid();
}
