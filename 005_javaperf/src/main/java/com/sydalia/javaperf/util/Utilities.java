/*
 * Static helpers for null-tolerant string and object handling, reflective array resizing, static
 * field access and class instantiation. They also detect the running Java version and vendor once
 * at class load. Failures in the reflective and detection helpers are logged through the shared
 * Trace and turned into fallback values such as null, 0, -1 or "other" instead of being thrown.
 */
package com.sydalia.javaperf.util;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

@SuppressWarnings("unchecked")
public class Utilities {

    private static final Trace trace = Trace.getInstance(Utilities.class);

    private static final String UNIX_FILE_SEPARATOR = "/";
    private static final String WIN_FILE_SEPARATOR = "\\";
    /**
     * Computed during static initialization, which relies on trace being declared above;
     * getJavaVersion logs through it on failure.
     */
    private static double currentJvmJavaVersion = getJavaVersion();
    private static String currentJvmJavaVendor = getJavaVendor();

    public static String trim(String string) {
        if (string == null)
            return string;
        else
            return string.trim();
    }

    public static String trim(String string, String defaultValue) {
        if (string == null)
            return defaultValue;
        else
            return string.trim();
    }

    public static int hashCode(final Object object) {
        return object != null ? object.hashCode() : 0;
    }

    public static boolean equals(final Object lhs, final Object rhs) {
        return lhs == rhs || lhs != null && lhs.equals(rhs);
    }

    /**
     * Copies length elements starting at start into a new array of elementType. Null input returns
     * null, and a range past the source end makes System.arraycopy throw.
     */
    public static Object newArray(final Object elements, final Class elementType, final int start, final int length) {
        if (elements == null)
            return null;
        final Object nelements = Array.newInstance(elementType, length);
        System.arraycopy(elements, start, nelements, 0, length);
        return nelements;
    }

    /**
     * Always returns a new array. Growing a 3-element array to 5 copies the 3 and leaves two
     * default slots, shrinking copies only the first nlength, and null input gives an array of
     * defaults.
     */
    public static Object setLength(final Object elements, final Class elementType, final int nlength) {
        final int length = elements != null ? Array.getLength(elements) : 0;
        final Object nelements = Array.newInstance(elementType, nlength);
        if (length > 0 && nlength > 0)
            System.arraycopy(elements, 0, nelements, 0, Math.min(length, nlength));
        return nelements;
    }

    /**
     * Returns the same array when it already holds ncapacity, otherwise a grown copy.
     */
    public static Object setCapacity(final Object elements, final Class elementType, final int length, final int ncapacity) {
        if (ncapacity <= length)
            return elements;
        return Utilities.setLength(elements, elementType, ncapacity);
    }

    public static void close(final InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (final IOException ignored) {
                Trace.getInstance(Utilities.class).log(TraceLevel.WARNING, "ignored", ignored);
            }
        }
    }

    /**
     * Reads a public static field through the Class object. Any failure is logged and gives null,
     * which cannot be told apart from a field holding null.
     */
    public static Object getField(final Class target, final String fieldName) {
        try {
            return target.getField(fieldName).get(target);
        } catch (final Throwable unexpected) {
            Trace.getInstance(Utilities.class).log(TraceLevel.ERROR, "unexpected", unexpected);
            return null;
        }
    }

    /**
     * Failures give 0, indistinguishable from a field that really holds 0.
     */
    public static int getIntField(final Class target, final String fieldName) {
        try {
            return target.getField(fieldName).getInt(target);
        } catch (final Throwable unexpected) {
            Trace.getInstance(Utilities.class).log(TraceLevel.ERROR, "unexpected", unexpected, new Object[] { target, fieldName });
            return 0;
        }
    }

    public static void setField(final Class target, final String fieldName, final Object value) {
        try {
            target.getField(fieldName).set(target, value);
        } catch (final Throwable unexpected) {
            trace.log(TraceLevel.ERROR, "unexpected", unexpected, new Object[] { target, fieldName });
        }
    }

    /**
     * Turns slash-separated class names such as "a/b/C" into "a.b.C".
     */
    public static String fix(final String className) {
        return className != null ? className.replace('/', '.') : null;
    }

    /**
     * Parses the first three characters of java.version: "1.8.0_292" gives 1.8 and "17.0.2" gives
     * "17." or 17.0. A value shorter than three characters, such as "9", throws inside the try and
     * yields -1.
     */
    public static double getJavaVersion() {
        double javaVersion = -1;

        try {
            final String fullJavaVersionStr = System.getProperty("java.version");
            final String javaVersionStr = fullJavaVersionStr.substring(0, 3);
            javaVersion = Double.parseDouble(javaVersionStr);
        } catch (Throwable t) {
            trace.log(TraceLevel.ERROR, "Failed to retrieve Java Version", t);
            javaVersion = -1;
        }

        return javaVersion;
    }

    /**
     * Upper-cases java.vendor and takes the first listed name that contains it or is contained in
     * it, so "Oracle Corporation" maps to "ORACLE". A missing property throws inside the try and
     * falls back to "other".
     */
    public static String getJavaVendor() {
        String javaVendor = "other";
        final String[] vendors = { "other", "SUN", "ORACLE", "BEA", "IBM" };

        try {
            final String fullJavaVendorStr =  System.getProperty("java.vendor").toUpperCase();
            for (final String vendor: vendors) {
                if(fullJavaVendorStr.indexOf(vendor) > -1 || vendor.indexOf(fullJavaVendorStr) > -1) {
                    javaVendor = vendor;
                    break;
                }
            }
        } catch (Throwable t) {
            trace.log(TraceLevel.ERROR, "Failed to retrieve Java Vendor", t);
            javaVendor = "other";
        }

        return javaVendor;
    }

    public static double getCurrentJvmJavaVersion() {
        return currentJvmJavaVersion;
    }

    public static String getCurrentJvmJavaVendor() {
        return currentJvmJavaVendor;
    }

    /**
     * Tries the platform separator, then backslash, then slash. On Unix, "C:\a\b" has no "/" and
     * yields 4, the index of its last backslash.
     */
    public static int getLastIndexOfFileSeparatorInDirectoryPath(final String directoryPath) {
        int result = directoryPath.lastIndexOf(File.separator);
        if (result == -1) {
            result = directoryPath.lastIndexOf(WIN_FILE_SEPARATOR);
        }
        if (result == -1) {
            result = directoryPath.lastIndexOf(UNIX_FILE_SEPARATOR);
        }
        if (result == -1) {
            trace.log(TraceLevel.DEBUG, new StringBuffer().append("Directory path separator of any type was not found in directory path ").append(directoryPath).toString());
        }
        return result;
    }

    /**
     * Loads and initializes the class through the given loader, then calls its public no-argument
     * constructor. Any failure is printed and gives null.
     */
    public static Object getJava15ClassInstance(String type, ClassLoader loader) {
        try {
            Class cls = Class.forName(type, true, loader);
            @SuppressWarnings("rawtypes")
            Constructor ct = cls.getConstructor(null);
            return ct.newInstance(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
