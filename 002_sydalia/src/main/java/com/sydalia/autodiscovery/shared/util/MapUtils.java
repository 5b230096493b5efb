package com.sydalia.autodiscovery.shared.util;

import java.util.Map;

/**
 * Provides utilities for Map objects.
 * 
 */
public class MapUtils {

    /**
     * Removes the objects Contained in the arr from the specified map.
     * 
     * @param map the map to remove the objects from.
     * @param arr the objects to remove.
     */
    public static void removeArray(Map<?, ?> map, Object[] arr) {

        if(map != null) {
            // A null arr throws NullPointerException even though a null map is accepted.
            for (int i = 0; i < arr.length; i++) {
                map.remove(arr[i]);
            }
        }
    }

    /**
     * Returns all the entries of the given map as a string, in the map's iteration order.
     * Each entry is written as key, delimiterBetweenKeyValue, value, delimiterBetweenKeys.
     *
     * @param map the Map containing the entries to return
     * @param delimiterBetweenKeyValue the delimiter to use in between the key and it's value.
     * @param delimiterBetweenKeys the delimiter to use in between the different items.
     * @return String containing the entries, or an empty string if the map is null
     */
    public static String mapToString(Map<?, ?> map, String delimiterBetweenKeyValue, String delimiterBetweenKeys) {
        StringBuffer resultSB = new StringBuffer();

        if (map != null) {
            Object[] setArray = map.entrySet().toArray();

            for (int i = 0; i < setArray.length; i++ ) {
                Map.Entry<?, ?> tmpEntry = (Map.Entry<?, ?>)setArray[i];
                // The delimiter follows every entry, including the last: {a=1,b=2} with "=" and
                // ";" gives "a=1;b=2;".
                resultSB.append(
                         new StringBuffer().
                             append(tmpEntry.getKey()).append(delimiterBetweenKeyValue).
                             append(tmpEntry.getValue()).append(delimiterBetweenKeys).toString());

            }
        }

        return resultSB.toString();
    }


}
