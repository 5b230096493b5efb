package com.sydalia.javaperf.leakseeker.runtime.plugin;

import java.util.ArrayList;
import java.util.List;

public class MultiArraySplitter
{
    // When a multidimensional array is created, we get a call
    // at the outermost dimension. Here, we decompose the
    // nested array into its subarrays and queue them with
    // array trackers

    public MultiArraySplitter(Object collection, String site, String typeName, int dims)
    {
        // Every subarray tracker reuses the outermost allocation site, so they all share one
        // allocation stack when leaks are grouped.
        origArray = collection;
        allocSite = site;
        origType = typeName;
        dimension = dims;

        // Only the element type before the first '[' is kept. Example: "int[][]" becomes "int",
        // and the brackets are rebuilt for each level.
        if (origType.indexOf('[') != -1)
            origType = origType.substring(0, origType.indexOf('[')); 

        fillArrayTrackers(origArray, dimension); 
    }

    private void fillArrayTrackers(Object obj, int dim)
    {
        // Recurse through the levels

        Object [] tempArray = null;

        // At the innermost level obj may be a primitive array. It is not cast, so it may also be
        // null.
        if (dim == 1) {
            arrayTrackers.add(new ArrayTracker(obj, allocSite, origType + "[]"));
        } else {
            arrayTrackers.add(new ArrayTracker(obj, allocSite, buildBracedType(dim)));

            // For dim above 1, every element must itself be an array or null; a null element
            // recurses and becomes a tracker holding null.
            tempArray = (Object [])obj;

            for (int i = 0; i < tempArray.length; i++) 
                fillArrayTrackers(tempArray[i], dim-1);
        }
    }

    /**
     * Example: with origType "int" and dims 3, the result is "int[][][]".
     */
    private String buildBracedType(int dims)
    {
        // Return "type[][]..."

        StringBuffer sb = new StringBuffer(origType); 

        for (int i = 0; i<dims; i++)
            sb.append("[]");

        return sb.toString(); 
    }

    public List getArrays()
    {
        return arrayTrackers; 
    }

    // arrayTrackers contains ArrayTracker objects - 1 per
    // array or subarray at every level of the nested array,
    // each subarray acting as its own collection object.

       private List arrayTrackers = new ArrayList();

    private Object origArray = null;
    private String allocSite = null;
    private String origType = null;
    private int dimension = -1;

}
