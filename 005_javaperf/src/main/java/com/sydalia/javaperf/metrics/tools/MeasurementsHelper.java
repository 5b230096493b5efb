/*
 * Keeps process-wide static state for grouping measurements. isNewGroup spots changes of the
 * current group name between calls, and a separate list holds each distinct registered group name
 * in order, read by index.
 */
package com.sydalia.javaperf.metrics.tools;

import java.util.ArrayList;
import java.util.List;

public class MeasurementsHelper {

    private static String curGroup = null;

    private static List groups = new ArrayList();

    /**
     * Returns true only when the name differs from the one passed on the previous call, for
     * example A, A, B gives true, false, true. The groups list is not touched.
     */
    public static boolean isNewGroup(String name) throws NullPointerException {
        if (name == null) {
            throw new NullPointerException("Group Name is null!");
        }

        if (curGroup != null && curGroup.equals(name)) {
            return false;
        }

        curGroup = name;
        return true;
    }

    /**
     * Empties only the registered list, so the name remembered by isNewGroup survives.
     */
    public static void clearGroup() {
        if (groups != null) {
            groups.clear();
        }
    }

    /**
     * Duplicates are ignored, so each name keeps the index it was first registered at.
     */
    public static void registerGroup(String group) {
        if (groups.contains(group)) {
            return;
        }

        groups.add(group);
    }

    /**
     * A position past the end gives null, while a negative position makes the list throw
     * IndexOutOfBoundsException.
     */
    public static String getGroupAt(int position) {
        if (position < groups.size()) {
            return (String) groups.get(position);
        } else {
            return null;
        }
    }

    public static int getGroupSize() {
        return groups.size();
    }

    public static String trim(String input) {
        if (input != null) {
            input = input.trim();
        }
        return input;
    } 

}
