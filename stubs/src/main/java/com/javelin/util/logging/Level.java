/*
 * Stand-in for com.javelin.util.logging.Level, a JDK 1.3-era copy of java.util.logging that no
 * registry serves. Only the members the program calls; parsing hands on to java.util.logging.Level.
 */
package com.javelin.util.logging;

public class Level {

    public static final Level OFF = new Level("OFF", Integer.MAX_VALUE);
    public static final Level SEVERE = new Level("SEVERE", 1000);
    public static final Level WARNING = new Level("WARNING", 900);
    public static final Level INFO = new Level("INFO", 800);
    public static final Level CONFIG = new Level("CONFIG", 700);
    public static final Level FINE = new Level("FINE", 500);
    public static final Level FINER = new Level("FINER", 400);
    public static final Level FINEST = new Level("FINEST", 300);
    public static final Level ALL = new Level("ALL", Integer.MIN_VALUE);

    private static final Level[] KNOWN = {OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL};

    private final String name;
    private final int value;

    protected Level(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public final int intValue() {
        return value;
    }

    public final String toString() {
        return name;
    }

    /**
     * A level name (SEVERE ... FINEST, ALL, OFF) or a number, as java.util.logging.Level reads them.
     * @throws IllegalArgumentException for any other text
     */
    public static Level parse(String name) {
        java.util.logging.Level parsed = java.util.logging.Level.parse(name.trim());
        for (int i = 0; i < KNOWN.length; i++) {
            if (KNOWN[i].value == parsed.intValue()) {
                return KNOWN[i];
            }
        }
        return new Level(parsed.getName(), parsed.intValue());
    }

    /** The java.util.logging level of the same value, for handing records on. */
    java.util.logging.Level toJdkLevel() {
        return java.util.logging.Level.parse(String.valueOf(value));
    }

    public boolean equals(Object other) {
        return other instanceof Level && ((Level) other).value == value;
    }

    public int hashCode() {
        return value;
    }
}
