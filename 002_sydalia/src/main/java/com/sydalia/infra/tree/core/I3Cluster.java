/*
 * Groups tree instances that name the same cluster id in their additional parameters into one tree
 * object. The constructor reads the id and name from an instance's parameters, looks up the type
 * in the calculation data, and keeps that instance as the source of technology and proxy.
 * Instances and their environment links are gathered only through addInstance. getParameters then
 * flattens all of this into one Parameters set.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.infra.cluster.core.CalculationData;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * A cluster in the tree: the instances that share one CLUSTER_ID, shown as one object with the links
 * of all of them.
 */
public class I3Cluster implements InterfaceTreeObject
	{
	static final public String CLUSTER_ID = "CLUSTER_ID";
	static final public String CLUSTER_NAME = "CLUSTER_NAME";
	static final public String CLUSTER_TYPE = "CLUSTER_TYPE";
	/**
	 * Comma-separated ids of the cluster's instances, in the order they were added, e.g. "4,7".
	 */
	static final public String INSTANCES_IDS = "INSTANCES_IDS";

	private int m_key;
	private String m_name;
	private String m_type;
	private I3Instance m_first;
	private I3Instances m_instances = new I3Instances();
	private EnvironmentsLinks m_environmentLinks = new EnvironmentsLinks();

	public I3Cluster(CalculationData data, I3Instance instance, UiLanguage language) throws PssInternalException
		{
		m_key = getKey(instance);
		m_name = instance.getAddtionalParameters(true).getParameterValue(CLUSTER_NAME, true);
		DbCluster dbCluster = data.getDbCluster(m_key);
		// A cluster id with no DbCluster gives an empty type rather than null.
		m_type = dbCluster == null ? "" : dbCluster.getType();
		// The instance is not added to m_instances here; it counts among the instances only once
		// addInstance is called for it.
		m_first = instance;
		}

	/**
	 * The cluster id that the instance's additional parameters name.
	 */
	public static int getKey(I3Instance instance) throws PssInternalException
		{
		// Integer.parseInt throws NumberFormatException if the parameter is missing or not a
		// number.
		return Integer.parseInt(instance.getAddtionalParameters(true).getParameterValue(CLUSTER_ID, true));
		}

	public int getKey()
		{
		return m_key;
		}

	public String getName()
		{
		return m_name;
		}

	public void addInstance(I3Instance instance)
		{
		m_instances.add(instance);
		for (EnvironmentLink link : instance.getEnvironmentLinks())
			{
			// Links compare by environment id and tier id, so a tier shared by several instances
			// is listed once, in first-seen order.
			if (!m_environmentLinks.contains(link))
				{
				m_environmentLinks.add(link);
				}
			}
		}

	public I3Instances getInstances()
		{
		return m_instances;
		}

	public TechnologyCode getTechnology() throws PssInternalException
		{
		return m_first.getTechnology();
		}

	public String getProxyName()
		{
		return m_first.getProxyName();
		}

	public EnvironmentsLinks getEnvironmentLinks()
		{
		return m_environmentLinks;
		}

	public Parameters getParameters(Object configuration) throws PssInternalException
		{
		Parameters parameters = new Parameters();
		parameters.setParameter(CLUSTER_ID, m_key);
		parameters.setParameter(CLUSTER_NAME, m_name);
		parameters.setParameter(CLUSTER_TYPE, m_type);
		parameters.setParameter(I3Instance.TECHNOLOGY_CODE, getTechnology().getCode());
		parameters.setParameter(I3Instance.PROXY_ID, m_first.getProxyId());
		parameters.setParameter(I3Instance.PROXY_NAME, getProxyName());
		parameters.setParameter(I3Instance.ENVIRONMENT_LINKS, m_environmentLinks.getDisplayEnvironmentLinks());
		parameters.setParameter(I3Instance.APPTIERS_IDS, m_environmentLinks.getApptiersIds());
		parameters.setParameter(I3Instance.ENVIRONMENTS_IDS, m_environmentLinks.getEnvironmentsIds());
		// A cluster with no added instances gives an empty string.
		StringBuffer ids = new StringBuffer();
		for (I3Instance instance : m_instances)
			{
			if (ids.length() > 0)
				{
				ids.append(",");
				}
			ids.append(instance.getId());
			}
		parameters.setParameter(INSTANCES_IDS, ids.toString());
		return parameters;
		}

	public String toString()
		{
		return new StringBuffer().append("cluster ").append(m_key).append(":").append(m_name).toString();
		}
	}
