/*
 * Checks that the chosen Oracle cluster name does not clash with a cluster already registered
 * through the proxy. isClusterDatabaseOk loads the cluster by technology and name. It accepts the
 * name when no cluster is found, or when the found cluster matches the detected database id and
 * name and passes the standalone instance limit. execute applies this test to the collected
 * parameters and throws a detailed error on failure, unless the operation mode allows reruns.
 * isClusterOk exposes the same test statically, and EntryOracleClusterName uses it to pick a free
 * default name.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleClusterVerify extends CollectionEntryNoResponse
{
	public EntryOracleClusterVerify(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("detected-proxy-id");	
		this.addScope("oracle-cluster-name");
		this.addScope("detected-oracle-cluster-type");
		this.addScope("detected-oracle-database-name");
		this.addScope("detected-oracle-database-id");
	}

	protected void execute() throws PssInternalException
	{
		String clusterName = this.getParameters().getParameterValue("oracle-cluster-name",true);
		String databaseName = this.getParameters().getParameterValue("detected-oracle-database-name",true);
		String databaseId = getParameters().getParameterValue("detected-oracle-database-id",true);
		String databaseType = getParameters().getParameterValue("detected-oracle-cluster-type",true);
		DbProxy dbProxy = this.getSetupProcess().getProxy();
		
		// When reruns are allowed, no cluster lookup happens and no error is raised.
		if(ServerOperationMode.produce(getParameters()).isAllowRerun())
		{
			return;
		}

		if(!isClusterDatabaseOk(dbProxy, clusterName,databaseName,databaseId,databaseType,getSetupProcess().getMode()))
		{
			// Error 17546 carries the cluster name as a parameter. The log gets the requested
			// values and then those of the existing cluster, for side-by-side comparison.
			InfraException e = new InfraException(null,"cluster exists with different database id and name");
			e.setErrorNumber(17546);
			e.setParameter("cluster-name",clusterName);
			e.addLogAdditionalParameter("cluster to add name("+ clusterName + ") database name("+ databaseName + ") database id("+ databaseId + ") database type("+ databaseType + ") setup mode(" + this.getSetupProcess().getMode() + ")");
			// This lookup passes true, unlike the false used in isClusterDatabaseOk. That test can
			// only fail after a non-null cluster was found, so the cluster exists at this point.
			DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy,RegisteredProductOracle.TECHNOLOGY_ORACLE, clusterName,true);
			e.addLogAdditionalParameter("existing cluster name("+ dbCluster.getName() + ") database name("+ dbCluster.getPhysicalName() + ") database id("+ dbCluster.getPhysicalId() + ") database type("+ dbCluster.getType() + ") instances amount(" + dbCluster.getInstances(true).size() + ")");
			throw e;
		}
	}
	
	/**
	 * Takes the proxy from the setup process and returns exactly what isClusterDatabaseOk returns.
	 */
	public static boolean isClusterOk(SetupProcess setupProcess,String clusterName,String databaseName,String databaseId,String clusterType, SetupMode setupMode) throws PssInternalException
	{
		DbProxy dbProxy = setupProcess.getProxy();
		if(!isClusterDatabaseOk(dbProxy,clusterName,databaseName,databaseId,clusterType,setupMode))
		{
			return false;
		}
		return true;
	}
	
	private static boolean isClusterDatabaseOk(DbProxy dbProxy,String clusterName,String databaseName,String databaseId,String clusterType, SetupMode setupMode) throws PssInternalException 
	{
		DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy,RegisteredProductOracle.TECHNOLOGY_ORACLE, clusterName,false);
		// A null result means no Oracle cluster has this name, so the name is free.
		if(dbCluster == null)
		{
			return true;
		}
		// The id is compared first, then the name; a mismatch in either rejects the name.
		if(!dbCluster.getPhysicalId().equals(databaseId))
		{
			return false;
		}
		if(!dbCluster.getPhysicalName().equals(databaseName))
		{
			return false;
		}
		// Example: a standalone cluster with 1 instance is rejected in INSTALL mode (1 > 0) but
		// accepted in other modes (1 > 1 is false). With 2 instances it is rejected in any mode.
		int minimumInstanceAmount = 1;
		if(setupMode.equals(FactorySetupMode.INSTALL))
		{
			minimumInstanceAmount = 0;
		}
		// The limit applies when either the stored type or the requested type is standalone. When
		// neither is standalone, any instance count is accepted.
		if((dbCluster.getInstances(true).size() > minimumInstanceAmount) && (ClusterType.STANDALONE.equals(dbCluster.getType()) || ClusterType.STANDALONE.equals(clusterType)))
		{
			return false;
		}
		return true;
	}
}
