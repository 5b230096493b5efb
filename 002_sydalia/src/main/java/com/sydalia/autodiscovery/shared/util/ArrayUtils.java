package com.sydalia.autodiscovery.shared.util;

public class ArrayUtils {

    /**
     * Tells whether the two arrays hold at least one equal element.
     */
    public static boolean doArraysIntersect(Object[] array1, Object[] array2) {
        for (int i = 0; i < array1.length; i++) {
            for (int j = 0; j < array2.length; j++) {
                if (array1[i] == null ? array2[j] == null : array1[i].equals(array2[j])) {
                    return true;
                }
            }
        }
        return false;
    }
}
