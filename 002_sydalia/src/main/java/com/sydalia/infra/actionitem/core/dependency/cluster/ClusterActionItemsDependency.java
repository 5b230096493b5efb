package com.sydalia.infra.actionitem.core.dependency.cluster;

import java.util.HashMap;

/**
 * The clusters that the action items' dependencies are worked out by, keyed as
 * ClusterInformation.getKey gives; a cache update empties it.
 */
public class ClusterActionItemsDependency
{
    /**
     * Every access to this plain HashMap goes through the class lock, since it cannot be changed
     * from several threads at once.
     */
    private static HashMap<String, ClusterInformation> m_clusters = new HashMap<String, ClusterInformation>();

    public static synchronized void clearCache()
    {
        m_clusters.clear();
    }
}
