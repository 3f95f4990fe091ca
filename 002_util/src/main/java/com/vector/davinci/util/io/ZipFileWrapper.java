package com.vector.davinci.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 
 * This wraps the real ZipFile. The purpose is to be able to use zip files created with Windows / Linux. If you use
 * {@link #getEntry(String)}, the entry is first searched with "/" as separator and, if not found, with "\" as separator.
 * UTF-8 is used as default charset.
 * 
 */
public class ZipFileWrapper extends ZipFile {

    public ZipFileWrapper(final String name) throws IOException {
        // UTF-8 decodes entry names and comments whenever no charset is passed.
        super(name, StandardCharsets.UTF_8);
    }

    public ZipFileWrapper(final File file) throws ZipException, IOException {
        super(file, StandardCharsets.UTF_8);
    }

    public ZipFileWrapper(final File file, final int mode) throws IOException {
        super(file, mode, StandardCharsets.UTF_8);
    }

    public ZipFileWrapper(String name, Charset charset) throws IOException {
        super(name, charset);
    }

    public ZipFileWrapper(File file, Charset charset) throws IOException {
        super(file, charset);
    }

    public ZipFileWrapper(File file, int mode, Charset charset) throws IOException {
        super(file, mode, charset);
    }

    /**
     * A null name throws NullPointerException at the first replace.
     */
    @Override
    public ZipEntry getEntry(String name) {
        //first try with '/'
        String tmpName = name.replace('\\', '/');
        // Backslashes are turned into '/' first, so a lookup of "a\\b.txt" also finds an entry
        // stored as "a/b.txt".
        ZipEntry retrieved = super.getEntry(tmpName);
        if (retrieved == null) {
            //replace '/' with '\\' (for windows) and try again
            tmpName = tmpName.replace('/', '\\');
            retrieved = super.getEntry(tmpName);
        }
        return retrieved;
    }
}
