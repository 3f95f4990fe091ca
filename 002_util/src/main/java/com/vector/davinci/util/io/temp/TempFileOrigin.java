package com.vector.davinci.util.io.temp;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.concurrent.Immutable;

/**
 * Identifies the origin (e.g. name of the subsystem) who created a temp file of folder.
 *
 * @see TempFileService#createTempFolder(ITempFileOrigin)
 */
@Immutable
public final class TempFileOrigin implements ITempFileOrigin {

    /**
     * Unique Name of the subsystem who created the temp file/folder.
     */
    private final String subsystemName;

    /** Creates an instance of TempFileOrigin */
    public static ITempFileOrigin of(final String subSystemName) {
        // The returned origin is always non-empty, which createTempFolder relies on because the
        // name becomes a folder name.
        return new TempFileOrigin(subSystemName);
    }

    /** Constructor of TempFileOrigin; the name must not be null or empty. */
    private TempFileOrigin(final String subSystemName) {
        // An empty name would make the origin's subfolder resolve to the instance folder itself,
        // so empty names are rejected like null ones.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(subSystemName));
        this.subsystemName = subSystemName;
    }

    @Override
    public String getCreatedBy() {
        return this.subsystemName;
    }

    @Override
    public String toString() {
        return "TempFileOrigin [getCreatedBy()=" + getCreatedBy() + "]";
    }
}
