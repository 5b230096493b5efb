/*
 * Builds the registry key paths for a web instance: a general path and an instance path,
 * optionally extended with a "settings/" suffix. The values come from setup parameters, from a
 * stored DbInstance, or from explicit arguments. For a standalone instance both paths are the same
 * instance key. For a cluster, the general path points at the cluster key and the instance path
 * stays per server and instance.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

public class WebRegistry
{
	/**
	 * Technology segment placed after "instances/" or "clusters/" in every path built here.
	 */
	public static final String INSTANCES_TECHNOLOGY_REGISTRY = "www";

	/**
	 * Cluster-level key for clustered instances, or the instance key itself otherwise.
	 */
	private String m_pathGeneral;

	private String m_pathInstance;

	public WebRegistry(Parameters parameters) throws PssInternalException
	{
		// All four parameters are read as required, including "cluster-name" when "is-cluster" is
		// false; only isCluster decides which layout is built.
		boolean isCluster = parameters.getParameterValueAsBoolean(
				"is-cluster", true);
		String serverName = parameters.getParameterValue(
				"collector-server-machine-name", true);
		String instanceName = parameters.getParameterValue(
				"instance-name", true);
		String clusterName = parameters.getParameterValue(
				"cluster-name", true);
		init(serverName, instanceName, isCluster, clusterName);
	}

	public WebRegistry(DbInstance instance) throws PssInternalException
	{
		String clusterName = "";
		boolean isCluster = false;
		DbCluster cluster = instance.getCluster();
		// Only a REAL cluster type selects the cluster layout; a missing or other-typed cluster
		// gives instance paths with an empty cluster name.
		if (cluster != null && ClusterType.REAL.equals(cluster.getType()))
		{
			clusterName = cluster.getName();
			isCluster = true;
		}
		init(instance.getServer().getName(), instance.getName(), isCluster,
				clusterName);
	}

	public WebRegistry(String serverName, String instanceName,
			boolean isCluster, String clusterName)
	{
		init(serverName, instanceName, isCluster, clusterName);
	}

	private void init(String serverName, String instanceName, boolean isCluster,
			String clusterName)
	{
		if (isCluster)
		{
			getPathForCluster(clusterName, serverName, instanceName);
		}
		else
		{
			getPathForInstance(serverName, instanceName);
		}
	}

	private void getPathForInstance(String serverName, String instanceName)
	{
		// For server "srv1" and instance "inst1" this gives "/registry/instances/www/srv1/inst1/",
		// and the same string is used for both paths.
		m_pathGeneral = new StringBuffer()
				.append("/registry/instances/").append(
						INSTANCES_TECHNOLOGY_REGISTRY).append("/").append(
						serverName).append("/").append(instanceName).append("/")
				.toString();
		m_pathInstance = m_pathGeneral;
	}

	private void getPathForCluster(String clusterName, String serverName,
			String instanceName)
	{
		// For cluster "c1" the general path is "/registry/clusters/www/c1/", while the instance
		// path is built exactly as in getPathForInstance.
		m_pathGeneral = new StringBuffer().append("/registry/clusters/").append(
				INSTANCES_TECHNOLOGY_REGISTRY).append("/").append(clusterName)
				.append("/").toString();

		m_pathInstance = new StringBuffer()
				.append("/registry/instances/").append(
						INSTANCES_TECHNOLOGY_REGISTRY).append("/").append(
						serverName).append("/").append(instanceName).append("/")
				.toString();
	}

	public String getPathGeneral(boolean extentedSetingds)
	{
		return getPath(extentedSetingds, m_pathGeneral);
	}

	public String getPathInstance(boolean extentedSetingds)
	{
		return getPath(extentedSetingds, m_pathInstance);
	}

	private String getPath(boolean extentedSetingds, String path)
	{
		if (extentedSetingds)
		{
			// Every built path ends with "/", so appending "settings/" yields, for example,
			// "/registry/clusters/www/c1/settings/".
			return new StringBuffer().append(path).append("settings/")
					.toString();
		}
		else
		{
			return path;
		}
	}
}
