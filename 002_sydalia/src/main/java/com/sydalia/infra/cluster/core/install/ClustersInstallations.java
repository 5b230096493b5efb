/*
 * Tracks in memory which cluster and server pairs have an installation running. Callers call
 * updateStart before the work and updateComplete after it, and isRunning checks in between. The
 * static synchronized set is shared by all threads in the JVM.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ClustersInstallations 
{
	private static volatile Collection<String> m_installations = Collections.synchronizedCollection(new HashSet<String>());
	
	public static void updateStart(DbCluster cluster, DbServer server) throws PssInternalException
	{
		String key = getKey(cluster, server); 
		m_installations.add(key);
	}

	public static void updateComplete(DbCluster cluster, DbServer server) throws PssInternalException 
	{
		String key = getKey(cluster, server); 
		m_installations.remove(key);
	}

	public static boolean isRunning(DbCluster cluster, DbServer server) throws PssInternalException
	{
		String key = getKey(cluster, server); 
		if (m_installations.contains(key))
		{
			return true;
		}
		return false;
	}

	private static String getKey(DbCluster cluster, DbServer server) throws PssInternalException 
	{
		// The space keeps keys distinct; for example, cluster 5 and server 12 give "5 12", so "1
		// 23" and "12 3" never collide.
		String key = new StringBuffer().append(cluster.getId()).append(" ").append(server.getId()).toString();
		return key;
	}
}
