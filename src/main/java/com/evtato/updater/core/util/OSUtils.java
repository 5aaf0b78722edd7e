package com.evtato.updater.core.util;

import org.apache.commons.lang3.StringUtils;

public class OSUtils {

    /**
     * Calling the constructor always throws; the class only offers static methods.
     */
    public OSUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Will return the full current environment as a string.
     *
     * @return The full environment description
     */
    public static String getFullEnvironmentString() {
        // A missing os or arch property is written as "null", e.g. "win32-x86_64" or "null-null".
        return getOS() + "-" + getArch();
    }

    /**
     * Will return the os description from the "osgi.os" system property.
     */
    public static String getOS() {
        return System.getProperty("osgi.os");
    }

    public static String getWS() {
        return System.getProperty("osgi.ws");
    }

    public static String getArch() {
        return System.getProperty("osgi.arch");
    }

    /**
     * Whether the current os is OSX compatible.
     */
    public static boolean isOSX() {
        // The comparison ignores case and is false when the property is unset.
        return StringUtils.equalsIgnoreCase(getOS(), "macosx");
    }

    /**
     * Will return true if the os is windows compatible.
     */
    public static boolean isWindows() {
        return StringUtils.equalsIgnoreCase(getOS(), "win32");
    }
}
