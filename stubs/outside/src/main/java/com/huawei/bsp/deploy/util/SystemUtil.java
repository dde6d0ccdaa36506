/*
 * Stand-in replacement for the platform's outside code (com.huawei.bsp deploy utilities), written
 * from the project's call sites; the real platform library is not available to this build.
 */
package com.huawei.bsp.deploy.util;

/**
 * Access to the process environment.
 */
public final class SystemUtil {
    private SystemUtil() {
    }

    /**
     * Returns an environment variable.
     *
     * @param name variable name
     * @return its value, or null if unset
     */
    public static String getenv(String name) {
        return name == null ? null : System.getenv(name);
    }
}
