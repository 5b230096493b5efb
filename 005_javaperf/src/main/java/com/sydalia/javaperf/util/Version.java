/*
 * Holds fixed release identifiers as private static strings, each returned unchanged by its own
 * getter.
 */
package com.sydalia.javaperf.util;

public class Version {
    private static String version_ = "9500";
    private static String _3_digit_version = "9.6.3";
    private static String _2_digit_version = "9.6";
    private static String _1_digit_version = "9";

    /**
     * Private so that the class is used only through its static getters.
     */
    private Version() {
        // empty
    }

    public static String getVersion() {
        return version_;
    }

    public static String get3DigitVersion() {
        return _3_digit_version;
    }

    public static String get2DigitVersion() {
        return _2_digit_version;
    }

    public static String get1DigitVersion() {
        return _1_digit_version;
    }
}
