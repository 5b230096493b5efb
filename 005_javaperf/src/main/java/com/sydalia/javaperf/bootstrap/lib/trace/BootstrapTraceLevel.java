/*
 * Defines a fixed set of eight named trace levels as shared constants, each numbered from 0
 * (FATAL) to 7 (DIAGNOSTIC), where a lower number is more severe. Handlers compare these numbers
 * against a configured threshold. Lookup by name scans the ordered constant list, and equality and
 * hashing use only the name.
 */
package com.sydalia.javaperf.bootstrap.lib.trace;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class BootstrapTraceLevel {

    public static final BootstrapTraceLevel FATAL = new BootstrapTraceLevel("FATAL", 0);
    public static final BootstrapTraceLevel ERROR = new BootstrapTraceLevel("ERROR", 1);
    public static final BootstrapTraceLevel SYSTEM = new BootstrapTraceLevel("SYSTEM", 2);
    public static final BootstrapTraceLevel WARNING = new BootstrapTraceLevel("WARNING", 3);
    public static final BootstrapTraceLevel INFO = new BootstrapTraceLevel("INFO", 4);
    public static final BootstrapTraceLevel DEBUG = new BootstrapTraceLevel("DEBUG", 5);
    public static final BootstrapTraceLevel VERBOSE = new BootstrapTraceLevel("VERBOSE", 6);
    public static final BootstrapTraceLevel DIAGNOSTIC = new BootstrapTraceLevel("DIAGNOSTIC", 7);

    public final String name;
    public final int level;

    /**
     * Matches the exact, case-sensitive name, so "DEBUG" returns DEBUG while "debug" or null
     * returns null, and callers must supply their own default.
     */
    public static BootstrapTraceLevel findByName(final String name) {

        for (Iterator i = values.iterator(); i.hasNext();) {
            BootstrapTraceLevel level = (BootstrapTraceLevel) i.next();
            if (level.name.equals(name)) {
                return level;
            }
        }

        return null;
    }

    private BootstrapTraceLevel(final String nameParam, final int levelParam) {
        name = nameParam;
        level = levelParam;
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * An object that is not a level falls to identity comparison, so it is never equal to a level.
     */
    public boolean equals(Object that) {
        if (that instanceof BootstrapTraceLevel)
            return equals((BootstrapTraceLevel) that);
        else
            return super.equals(that);
    }

    public boolean equals(final BootstrapTraceLevel that) {
        if (that == this)
            return true;
        if (that == null)
            return false;
        // Two levels are equal when their names match, even if their numbers differ; the == test
        // also covers two null names.
        return (name == that.name) || ((name != null) && name.equals(that.name));
    }

    public String toString() {
        return name;
    }

    /**
     * Declared after the constants, so static initialization has already built all eight when this
     * list is made; findByName depends on that textual order.
     */
    private static final List values = Collections.unmodifiableList(Arrays.asList(new Object[]{FATAL, ERROR,
            SYSTEM, WARNING, INFO, DEBUG, VERBOSE, DIAGNOSTIC}));

}
