/*
 * Accumulates per-method totals from performance trees while enabled, keyed by each ClassMethod
 * invocation identifier. The recursive collectData walks every node, adding invocation counts and
 * durations into a three-slot long array indexed by the public constants. getCollectedData hands
 * over the map and clears it, so each call returns only data gathered since the previous one;
 * disabling also discards it.
 */
package com.sydalia.javaperf.lib.aggregator.OIPFilter;

import com.sydalia.javaperf.lib.aggregator.ClassMethod;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OIPFilter
{
    public static int INVOCATIONS_COUNT = 0;
    public static int SERVICE_TIME = 1;
    public static int IS_SMARTLINK_NODE = 2;
    
    private static boolean enabled = false;
    private static Map collectedData; 

    
    public static synchronized void setEnabled(boolean value)
    {
        enabled = value;
        
        if (!enabled)
            collectedData = null;
    }
    
    public static synchronized void collectData(GlobalData data)
    {
        if (!enabled)
            return;

        PerformanceTreeNode tree = data.getPerformanceTree();
        // A missing or childless tree is skipped before the map is created, so an enabled filter
        // can still return null.
        if (tree == null || tree.getChildren().isEmpty())
            return;

        if (collectedData == null)
            collectedData = new HashMap();
        
        collectData(tree, 0);
    }

    /**
     * The root is visited at level 0, so level 1 means its direct children.
     */
    private static void collectData(PerformanceTreeNode node, int level)
    {
        // Other node types add nothing, but their children are still visited.
        if (node.getInvocationIdentifier() instanceof ClassMethod)
        {
            long[] classMethodData = (long[])collectedData.get(node.getInvocationIdentifier());
            if (classMethodData == null)
            {
                // The flag slot, once set to 1, is never reset for that method.
                classMethodData = new long[3];
                collectedData.put(node.getInvocationIdentifier(), classMethodData);
            }
           
            classMethodData[INVOCATIONS_COUNT] += node.getInvocationCount();
            classMethodData[SERVICE_TIME] += node.getDuration();
            // Top level nodes and nodes of connectivity type 2 are SmartLink nodes
            if (level == 1 || node.getConnectivityType() == 2)
                classMethodData[IS_SMARTLINK_NODE] = 1;
        }
        
        Iterator childrenItr = node.getChildren().values().iterator();
        while(childrenItr.hasNext())
            collectData((PerformanceTreeNode)childrenItr.next(), level+1);
    }
    
    public static synchronized Map getCollectedData()
    {
        Map ret = collectedData;
        collectedData = null;
        return ret;
    }
}
