/*
 * Holds fixed product version strings in four forms: a numeric build code, then three-part,
 * two-part and major-only forms.
 */
package com.sydalia.javaperf.util;

public class Version {
    /**
     * Private so the class is used only through its static getters.
     */
    private Version() {}
    private static String version_ = "9500";
    private static String _3_digit_version = "9.5.3";
    private static String _2_digit_version = "9.5";
    private static String _1_digit_version = "9";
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
