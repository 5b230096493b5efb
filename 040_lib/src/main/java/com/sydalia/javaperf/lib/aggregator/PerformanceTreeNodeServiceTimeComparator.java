/*
 * Orders performance tree nodes ascending by total time, using only the sign of the difference;
 * arguments must be PerformanceTreeNode instances.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.util.Comparator;

public class PerformanceTreeNodeServiceTimeComparator implements Comparator {
    public int compare(Object obj1, Object obj2) {
        PerformanceTreeNode ptn1 = (PerformanceTreeNode)obj1;
        PerformanceTreeNode ptn2 = (PerformanceTreeNode)obj2;
        long diff = ptn1.getTotalTime() - ptn2.getTotalTime();
        if(diff == 0) {
            return 0;
        }
        return diff > 0 ? 1 : -1;
    }
}
