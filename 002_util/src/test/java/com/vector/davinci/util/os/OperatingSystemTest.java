/*
 * Checks OperatingSystem.current() against the JVM's os.name, os.version and os.arch properties,
 * with a case-insensitive name match.
 */
package com.vector.davinci.util.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class OperatingSystemTest {

    @Test
    void currentDescribesThisMachine() {
        OperatingSystem os = OperatingSystem.current();
        String name = System.getProperty("os.name").toLowerCase();

        // Repeated calls must return the same instance.
        assertSame(os, OperatingSystem.current());
        assertEquals(name.contains("linux"), os.isLinux());
        assertEquals(name.contains("windows"), os.isWindows());
        // toString joins the name, version and architecture with single spaces.
        assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch"), os.toString());
    }
}
