/*
 * Sorts SQLContributor objects by duration from longest to shortest; equal durations, or any
 * comparison involving NaN, give 0.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.util.Comparator;

class SqlTimeComparator implements Comparator
{
   public int compare(Object pElem1, Object pElem2)
   {
       double d1 = ((SQLContributor)pElem1).duration;
       double d2 = ((SQLContributor)pElem2).duration;
       if (d1 > d2)
    	   return -1;
       
       if (d1 < d2)
    	   return 1;
       
       return 0;
   }
   
}
