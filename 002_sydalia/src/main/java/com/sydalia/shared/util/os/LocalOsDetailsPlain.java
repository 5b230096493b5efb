package com.sydalia.shared.util.os;

/**
 * The local OS as the JVM names it, without the setup's OS types, for code that runs before they
 * can be loaded.
 */
public class LocalOsDetailsPlain {

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows() {
        // Lower-cased first, so the JVM's name matches whatever its case. toLowerCase uses the
        // default locale.
        return getOsName().toLowerCase().startsWith("windows");
    }
}
