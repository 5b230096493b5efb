/*
 * Tracks which server and queue type pairs are being pulled right now, so ServerPullTask can skip
 * a pull that is already active and free the slot when it ends.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.infra.sts.core.collector.StsQueueType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CurrentPullingServers
{
    private static Set<String> m_servers = Collections.synchronizedSet(new HashSet<String>());
    
    private static String getCode(String name, StsQueueType queueType)
    {
        // The key is the name and queue type joined by a space.
        return new StringBuffer().append(name).append(" ").append(queueType).toString();
    }
    
    public static boolean register(String name, StsQueueType queueType)
    {
        // add returns false when the key is already present, so only the first caller for a pair
        // gets true.
        if (m_servers.add(getCode(name, queueType)))
            return true;
        
        return false;
    }
    
    public static void deRegister(String name, StsQueueType queueType)
    {
        m_servers.remove(getCode(name, queueType));        
    }
}
