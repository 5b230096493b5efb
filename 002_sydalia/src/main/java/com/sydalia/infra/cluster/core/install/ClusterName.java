/*
 * Builds and checks cluster names for a technology on a proxy. A name is formed as server name,
 * "_", instance identifier, taken either from setup parameters or from the second constructor's
 * arguments. getClusterName appends "_1", "_2", ... until isClusterNameOk accepts it. Whether a
 * name is accepted depends on any DbCluster already stored under that proxy, technology and name,
 * on whether cluster mode is on, and on whether another instance may join an existing cluster.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class ClusterName {

	
	private boolean 		m_isCluster;
	private String 			m_instanceServerName;
	private String 			m_instanceName;
	/**
	 * When true, an existing non-standalone cluster with instances is accepted, so the new
	 * instance can join it.
	 */
	private boolean 		m_anotherClusterInstance;
	private DbProxy 		m_proxy;
	private TechnologyCode 	m_technologyCode;
	
	
	/**
	 * The cast fails with ClassCastException for processes that are not SetupProcessTier.
	 * "cluster-another-instance" defaults to false when absent.
	 */
	public ClusterName(SetupProcess setupProcess) throws PssInternalException {
		
		SetupProcessTier process = (SetupProcessTier)setupProcess;
		Parameters parameters = process.getParameters();
		m_isCluster = parameters.getParameterValueAsBoolean("is-cluster",true);
		m_instanceServerName  = parameters.getParameterValue("collector-server-machine-name",true);
		m_instanceName = parameters.getParameterValue("instance-identifier",true);
		m_anotherClusterInstance = parameters.getParameterValueAsBooleanWithDefault("cluster-another-instance",false);
		m_proxy = process.getProxy();
		m_technologyCode = process.getInstanceTechnology();
		
	}

	
	/**
	 * Always cluster mode, never joining as another instance, so any existing cluster with
	 * instances is rejected unless it is empty.
	 */
	public ClusterName(DbProxy proxy, TechnologyCode technologyCode, String instanceName, String serverName) {
		
		m_proxy = proxy;
		m_technologyCode = technologyCode;
		m_instanceName = instanceName;
		m_instanceServerName = serverName;
		m_isCluster = true;
		m_anotherClusterInstance = false;
		
	}
	

	public boolean isCluster() {
		return m_isCluster;
	}


	/**
	 * Example: server "srv1" and instance "inst" try "srv1_inst", then "srv1_inst_1",
	 * "srv1_inst_2" and so on. Checks run with throwException false, so a taken name moves the
	 * loop on, but any exception from name validation propagates out.
	 */
	public String getClusterName() throws PssInternalException {
		
		// Build for steady clusters (same name)
		String originalName = new StringBuffer()
			.append(m_instanceServerName)
			.append("_")
			.append(m_instanceName)
			.toString();
						
		int i=0;
		String newName = originalName;
		while(!isClusterNameOk(newName, false)){
			i++;
			newName = new StringBuffer()
				.append(originalName)
				.append("_")
				.append(i)
				.toString();
		}

		return newName;
		
	}
	

	/**
	 * Name syntax is validated only in cluster mode; the existence and type check always runs.
	 */
	public boolean isClusterNameOk(String clusterName, boolean throwException) throws PssInternalException {
		
		// Check only if running in cluster mode
		if(m_isCluster){
		
			// Validate name
			ClusterManager.validateClusterName(clusterName);
		}		

		if(!isClusterTypeOk(clusterName, throwException)){
			return false;
		}		
		
		return true;
		
	}


	/**
	 * A name is free when no cluster has it or when that cluster has no instances. Otherwise
	 * cluster mode defers to the type rules, and non-cluster mode rejects the name, throwing 17572
	 * if asked.
	 */
	private boolean isClusterTypeOk(String clusterName, boolean throwException) throws PssInternalException {
		
		// Try to locate cluster name in database
		DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(m_proxy, m_technologyCode, clusterName, false);
		if(dbCluster==null){
			return true;
		}
		
		// Cluster exists in database but has no instances in database, so it is just a left-over 
		// from old setups.
		if(dbCluster.getInstances(true).size()==0){
			return true;
		}
		
		// Check cluster and instance type
		if(m_isCluster){
		
			// Check Type of cluster
			return isClusterTypeOkForRealCluster(dbCluster, throwException, clusterName);
				
		} else {
		
			if(!throwException){
				return false;
			}
			
			// Name in use
			InfraException exception = new InfraException(null,"interal cluster name in use");
			exception.setErrorNumber(17572);
			exception.setParameter("cluster-name",clusterName);
			throw exception;

		}

	}


	/**
	 * An existing standalone cluster is always rejected (17570). A non-standalone one is accepted
	 * only when joining as another instance, otherwise 17738.
	 */
	private boolean isClusterTypeOkForRealCluster(DbCluster dbCluster, boolean throwException, String clusterName) throws PssInternalException {
	
		// Only standalone clusters can be converted
		if(ClusterType.STANDALONE.equals(dbCluster.getType())){
		
			// Check mode
			if(!throwException){
				return false;
			}
			
			// Name in use
			InfraException exception = new InfraException(null,"cluster is defined as standalone");
			exception.setErrorNumber(17570);
			exception.setParameter("cluster-name",clusterName);
			throw exception;

		}

		// Not cluster another instance?
		if(!m_anotherClusterInstance){
			
			// Check mode
			if(!throwException){
				return false;
			}
			
			// Name in use
			InfraException exception = new InfraException(null,"cluster in use");
			exception.setErrorNumber(17738);
			exception.setParameter("cluster-name",clusterName);
			throw exception;
		}
		
		return true;
		
	}
	
	
}
