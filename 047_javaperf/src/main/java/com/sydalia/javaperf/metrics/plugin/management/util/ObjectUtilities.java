package com.sydalia.javaperf.metrics.plugin.management.util;

public class ObjectUtilities
{
    /**
     * Returns true if lhs.equals(rhs) OR if lhs == rhs, both handling if lhs
     * and/or rhs are null.
     *
     * @param lhs   Left-Hand-Side object.
     * @param rhs   Right-Hand-Side object.
     */
    public static boolean equals(Object lhs, Object rhs)
    {
        // True when both are null or are the same instance; a null lhs with a non-null rhs gives
        // false, and otherwise the result follows lhs.equals.
        return lhs == rhs || (lhs != null && lhs.equals(rhs));
    }

    /**
     * This method returns obj.hashCode() if obj is not null and no Throwable is raised.
     * If obj.hashCode() throws a Throwable then 0 is returned. If obj is null
     * then 0 is returned.
     *
     * @param obj    Object to test.
     */
    public static int hashCode(Object obj)
    {
        // Null input and a failing hashCode both give 0, so they collide with objects whose hash
        // is 0.
        int result = 0;

        if (obj != null)
        {
            try
            {
                result = obj.hashCode();
            }
            catch (Throwable e)
            {
                // ignore the error.
            }
        }

        return result;
    }
}
