package com.vector.davinci.util.io.temp;

import javax.annotation.concurrent.Immutable;

/**
 * Identifies the origin (e.g. name of the subsystem) who created a temp file of folder.
 *
 * @see TempFileService#createTempFolder(ITempFileOrigin)
 */
@Immutable
public interface ITempFileOrigin {

    /** Creates an instance of ITempFileOrigin */
    static ITempFileOrigin of(final String subSystemName) {
        // Delegates to TempFileOrigin, so a null or empty name fails here with
        // IllegalArgumentException.
        return TempFileOrigin.of(subSystemName);
    }

    /**
     * Unique Name of the subsystem who created the temp file/folder.
     */
    String getCreatedBy();

}
