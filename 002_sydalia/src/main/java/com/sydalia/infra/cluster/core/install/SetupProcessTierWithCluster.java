package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The cluster of the instance that a tier setup process handles, named by "cluster-name" (which
 * EntryClusterName collects on install). An instance that is not part of a cluster ("is-cluster"
 * false) gets a standalone cluster of its own, named after its server and itself; the instances of
 * a cluster share one. The first instance of a cluster is set up by the user; the others are
 * added by the cluster join ("cluster-another-instance").
 */
public class SetupProcessTierWithCluster
{
	public static final String PARAMETER_IS_CLUSTER = "is-cluster";
	public static final String PARAMETER_CLUSTER_NAME = "cluster-name";
	public static final String PARAMETER_ANOTHER_INSTANCE = "cluster-another-instance";
	/** the script input line that tells an uninstall whether the cluster's last instance goes */
	public static final String INPUT_LAST_INSTANCE = "cluster-last-instance";

	private SetupProcessTier m_process;

	public SetupProcessTierWithCluster(SetupProcess process)
	{
		// A process that is not a SetupProcessTier makes this cast throw ClassCastException.
		m_process = (SetupProcessTier) process;
	}

	/**
	 * @param technology the technology of the instance
	 * @return whether the parameters set up the first instance of a cluster
	 */
	public static boolean isFirstClusterInstance(Parameters parameters, TechnologyCode technology) throws PssInternalException
	{
		// Both flags are false when missing, so only an is-cluster install that is not a cluster
		// join counts as a first instance.
		return parameters.getParameterValueAsBooleanWithDefault(PARAMETER_IS_CLUSTER, false)
			&& !parameters.getParameterValueAsBooleanWithDefault(PARAMETER_ANOTHER_INSTANCE, false);
	}

	/**
	 * @return the cluster of the name and technology on the proxy, added when there is none
	 */
	public static DbCluster addCluster(DbProxy dbProxy, String name, TechnologyCode technology, ClusterType type) throws PssInternalException
	{
		// The lookup uses proxy, technology and name together, so one name may stand for separate
		// clusters on other proxies or technologies; a cluster found here is returned whatever its
		// type.
		DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, technology, name, false);
		if (dbCluster != null)
		{
			return dbCluster;
		}
		dbCluster = new DbCluster();
		dbCluster.setProxy(dbProxy);
		dbCluster.setName(name);
		dbCluster.setTechnologyCode(technology);
		dbCluster.setType(type.toString());
		// no physical database stands behind such a cluster
		dbCluster.setPhysicalId("");
		dbCluster.setPhysicalName("");
		dbCluster.add();
		SetupLogger.trace("cluster " + name + " (" + type + ") added");
		return dbCluster;
	}

	private boolean isCluster() throws PssInternalException
	{
		return m_process.getParameters().getParameterValueAsBooleanWithDefault(PARAMETER_IS_CLUSTER, false);
	}

	/**
	 * @return the cluster the process's instance goes in, added when there is none
	 */
	public DbCluster dbAddCluster() throws PssInternalException
	{
		// The type counts only when the cluster is added; an existing cluster of that name keeps
		// the type it has.
		ClusterType type = isCluster() ? ClusterType.REAL : ClusterType.STANDALONE;
		return addCluster(m_process.getProxy(), m_process.getParameters().getParameterValue(PARAMETER_CLUSTER_NAME, true), m_process.getInstanceTechnology(), type);
	}

	private DbCluster getCluster() throws PssInternalException
	{
		DbInstance dbInstance = m_process.getDbInstance();
		return dbInstance.getCluster();
	}

	/**
	 * @return whether the process's instance is the only one left in its cluster
	 */
	public boolean isLastInstance() throws PssInternalException
	{
		DbCluster dbCluster = getCluster();
		// A size of 1 is the process's own instance. No cluster at all also counts as last, so the
		// uninstall input then says the last instance goes.
		return dbCluster == null || dbCluster.getInstances(true).size() <= 1;
	}

	/**
	 * Removes the cluster of the process's instance, when that instance is its last one.
	 */
	public void dbRemoveCluster() throws PssInternalException
	{
		DbCluster dbCluster = getCluster();
		// The same test as isLastInstance: a cluster that other instances still use stays.
		if (dbCluster == null || dbCluster.getInstances(true).size() > 1)
		{
			return;
		}
		dbCluster.delete();
		SetupLogger.trace("cluster " + dbCluster.getName() + " removed");
	}

	/**
	 * Loads the cluster settings of an installed instance into the parameters.
	 */
	public void loadSelfParameters() throws PssInternalException
	{
		DbCluster dbCluster = getCluster();
		// A missing cluster and a standalone one both give is-cluster false. The name is only set
		// when a cluster exists, so without one any earlier cluster-name stays as it was.
		boolean isCluster = dbCluster != null && !ClusterType.STANDALONE.equals(dbCluster.getType());
		m_process.getParameters().setParameter(PARAMETER_IS_CLUSTER, isCluster);
		if (dbCluster != null)
		{
			m_process.getParameters().setParameter(PARAMETER_CLUSTER_NAME, dbCluster.getName());
		}
	}

	/**
	 * Removes the parameters that only the cluster join sets, so a user cannot give them.
	 */
	public void removeNonUserParameters() throws PssInternalException
	{
		// Without this, a user-given cluster-another-instance would make isFirstClusterInstance
		// treat the install as a join.
		m_process.getParameters().removeParameter(PARAMETER_ANOTHER_INSTANCE);
	}

	/**
	 * Tells the uninstall script whether the cluster's last instance is removed.
	 */
	public void addUninstallScriptInput(ScriptInput input) throws PssInternalException
	{
		input.addLine(INPUT_LAST_INSTANCE, isLastInstance());
	}
}
