package com.sydalia.autodiscovery.shared.util;

import java.util.Set;

public class SetUtils {

    /**
     * Returns all the elements of the given set as a string, in the set's iteration order,
     * each element followed by the given delimiter.
     *
     * @param set the Set containing the entries to return
     *
     * @param delimiterBetweenKeyValue the delimiter to use at the end of the value.
     *
     * @return String containing the entries, or an empty string if the set is null
     */
    public static String setToString(Set<?> set, String delimiterBetweenKeyValue) {
        StringBuffer resultSB = new StringBuffer();

        if (set != null) {
            Object[] setArray = (set).toArray();

            for (int i = 0; i < setArray.length; i++ ) {
                // The delimiter follows every element, including the last: {a,b} with "," gives
                // "a,b,".
                resultSB.append(
                         new StringBuffer().
                         append(setArray[i]).append(delimiterBetweenKeyValue).toString());

            }
        }

        return resultSB.toString();
    }
}
