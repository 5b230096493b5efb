/*
 * Tracks one array through a weak reference and reports its length as its live size. The
 * constructor stores the JVM type name, such as "[[I", as the tracker's type and counts its '['
 * characters into dimension. getLiveObjects reads the array back from the weak reference and tests
 * it against Object[] and each primitive array class to take its length, caching the result in
 * cachedSize for the report code in ObjectTracker.
 */
package com.sydalia.javaperf.leakseeker.runtime.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class ArrayTracker extends ObjectTracker {

    // The number of dimensions in this array

    protected int dimension = 0;

    // Constructor of a single array

    public ArrayTracker(Object collection, String site, String typeName)
    {
        super(collection, site);
        // Setting type here makes the base class's getType return this name as given instead of
        // looking up the runtime class.
        this.type = (typeName);
        dimension = getDimensionFromType(type);
    }

    // Returns the number of '[' in the type name

    private int getDimensionFromType(String typ) {
        int count = 0;
        // Each match moves idx one past the '[' just found, so for "[[I" the scan hits indexes 0
        // and 1 and returns 2; a null name throws NullPointerException.
        for (int idx = 0; ((idx = typ.indexOf('[', idx)) != -1); idx++) count++;
        return count;
    }

    // Turns a JVM array type name such as "[[I" into "int[][]"

    protected String getPrettyType(String orig)
    {
        int bracketIdx = -1;
        String prettyType=orig;
        StringBuffer prettyTypeBuff=null;
        if (orig!=null)
        {
            if ((bracketIdx = orig.lastIndexOf('['))!=-1)
            {
                prettyTypeBuff=new StringBuffer();

                // The last '[' sits at index dimension-1, so bracketIdx+1 pairs are appended; for
                // "[[I" lastIndexOf gives 1 and the loop adds "[][]", giving "int[][]".
                for (int i=0; i<=bracketIdx; i++)
                    prettyTypeBuff.append("[]");

                // The descriptor letter follows the last bracket, so a name ending in '[' throws
                // StringIndexOutOfBoundsException here.
                char typeIndicator=orig.charAt(bracketIdx+1);
                switch (typeIndicator)
                {
                    case 'B':
                       prettyTypeBuff.insert(0, "byte");
                       break;
                    case 'C':
                       prettyTypeBuff.insert(0, "char");
                       break;
                    case 'D':
                       prettyTypeBuff.insert(0, "double");
                       break;
                    case 'F':
                       prettyTypeBuff.insert(0, "float");
                       break;
                    case 'I':
                       prettyTypeBuff.insert(0, "int");
                       break;
                    case 'J':
                       prettyTypeBuff.insert(0, "long");
                       break;
                    case 'L':
                       // For "[Ljava.lang.String;" the class name is cut between the 'L' and the
                       // trailing ';', giving "java.lang.String[]".
                       prettyTypeBuff.insert(0, orig.substring(bracketIdx+2, orig.length()-1));
                       break;
                    case 'S':
                       prettyTypeBuff.insert(0, "short");
                       break;
                    case 'Z':
                       prettyTypeBuff.insert(0, "boolean");
                       break;
                    default:
                       // An unknown letter discards the brackets built so far and returns the
                       // input unchanged.
                       prettyTypeBuff = new StringBuffer (orig);
                }

                prettyType=prettyTypeBuff.toString();
            }
        }
        return prettyType;
    }

    // Specific to arrays. Report length only.
    protected int getLiveObjects()
    {
        Object coll = getCollection();
        // Object[] also matches arrays of arrays, so a two-dimensional int array reports only its
        // outer length; a collected array counts 0.
        if (coll == null)
            cachedSize = 0;
        else if (coll instanceof Object [])
            cachedSize = ((Object [])coll).length;
        else if (coll instanceof int [])
            cachedSize = ((int [])coll).length;
        else if (coll instanceof byte [])
            cachedSize = ((byte [])coll).length;
        else if (coll instanceof long [])
            cachedSize = ((long [])coll).length;
        else if (coll instanceof short [])
            cachedSize = ((short [])coll).length;
        else if (coll instanceof double [])
            cachedSize = ((double [])coll).length;
        else if (coll instanceof float [])
            cachedSize = ((float [])coll).length;
        else if (coll instanceof char [])
            cachedSize = ((char [])coll).length;
        else if (coll instanceof boolean [])
            cachedSize = ((boolean [])coll).length;
        else {
            // Anything that is not an array yields -1, which the leak report skips just like an
            // empty array.
            trace.log(TraceLevel.WARNING, "ArrayTracker: Odd object in array tracker\n");
            cachedSize = -1;
        }

        return cachedSize;
    }

    //used for trace.
    private static Trace trace = Trace.getInstance(ArrayTracker.class);
}
