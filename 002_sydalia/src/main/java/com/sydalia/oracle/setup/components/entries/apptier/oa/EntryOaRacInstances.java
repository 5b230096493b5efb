package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectComplex;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An entry for collecting RAC instances associated with an oracle instance
 */
public class EntryOaRacInstances extends CollectionEntryDetectComplex {

	/**
	 * Creates the entry
	 * 
	 * @param process the setup process
	 * @throws PssInternalException on error 
	 */
	public EntryOaRacInstances(SetupProcess process) throws PssInternalException {
		super(process);
		
		// the proxy as well
		addScope("detected-proxy-id");

		// the instance 
		addScope("oracle-instance-name");	
		
		// the collector server
		addScope("collector-server-machine-name");	
	}
	
	

	/**
	 * Allows changing
	 */
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}


	/**
	 * Returns the required parameter name
	 * @return field name
	 */
	protected String getRequiredField() throws PssInternalException {
		return "oa-rac-instances";
	}


	/**
	 * Returns the field names 
	 */
	protected String[] getComplexParameterFieldsNames() throws PssInternalException {
		return new String[] {"name", "server"};
	}


	/**
	 * Returns the complex parameter based on the parameters
	 */
	public ComplexParameter getComplexParameter() throws PssInternalException {
		
		// This cast only works when the entry runs inside a SetupProcessTierOa.
		SetupProcessTierOa process = (SetupProcessTierOa) getSetupProcess();
		String oracleInstanceName = getParameters().getParameterValue("oracle-instance-name", true);
		DbInstance oracleInstance = DbInstance.loadByServerTechnologyAndName(process.getCollectorDbServer(), RegisteredProductOracle.TECHNOLOGY_ORACLE, oracleInstanceName, false, true);
		
		// the parameter stays without values unless the instance is part of a RAC
		ComplexParameter rac = new ComplexParameter(getRequiredField(),"");
			
		// The cluster type is compared to the ClusterType.RAC value directly, while
		// EntryOaOracleInstance compares it to the text form.
		if (oracleInstance.getCluster() != null && ClusterType.RAC.equals(oracleInstance.getCluster().getType())) {
			String[] names = getComplexParameterFieldsNames();
			// The selected instance itself is skipped below, so for a RAC cluster of three
			// instances two rows are added.
			for (DbInstance racInstance : oracleInstance.getCluster().getInstances(true)) {
				
				// no need to add local instance on top of all else.
				if (racInstance.equals(oracleInstance)) {
					continue;
				}
				
				// add the other instances
				rac.addSubParameter(names, racInstance.getName(), racInstance.getServer().getName());
			}
		}
		
		// set the defaults and return the parameter
		getDefaults().setDefaultValue(rac);
		return rac;
	}
}
