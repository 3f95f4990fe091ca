/*
 * Describes the host operating system from the os.name, os.version and os.arch system properties.
 * These are read once, when the single shared instance is built. current() creates that instance
 * lazily under the class lock and hands the same object to every caller. The Windows and Linux
 * flags are substring checks on the lowercased name.
 */
package com.vector.davinci.util.os;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public final class OperatingSystem {
    @GuardedBy("Class lock")
    private static OperatingSystem currentOs;

    private final String toStringValue;
    private final String osName = System.getProperty("os.name");
    private final String osVersion = System.getProperty("os.version");
    private final boolean isWin;
    private final boolean isLinux;

    private OperatingSystem() {
        // getName and getVersion work here because the field initializers above run before the
        // constructor body.
        toStringValue = getName() + " " + getVersion() + " " + System.getProperty("os.arch");
        final String lcOsName = osName.toLowerCase();

        isWin = lcOsName.contains("windows");
        isLinux = lcOsName.contains("linux");
    }

    public static OperatingSystem current() {
        synchronized (OperatingSystem.class) {
            if (currentOs == null) {
                currentOs = new OperatingSystem();
            }
            return currentOs;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return toStringValue;
    }

    /**
     * @return the name of the operating system
     */
    public String getName() {
        return osName;
    }

    /**
     * @return the version number of the operating system
     */
    public String getVersion() {
        return osVersion;
    }

    /**
     * @return true if the operating system is considered a Windows family
     */
    public boolean isWindows() {
        return isWin;
    }
    
    public boolean isLinux() {
        return isLinux;
    }   
}
