/*
 * Proposes a default cluster name by starting from the detected database name and appending
 * numbered suffixes until EntryOracleClusterVerify.isClusterOk accepts the candidate. The
 * constructor registers the detected values the default depends on as scopes, and handleDefaults
 * stores the first accepted name as the default of the oracle-cluster-name field.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleClusterName extends CollectionEntryDetectOneField
{
	public EntryOracleClusterName(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("instance-name");
		this.addScope("collector-server-machine-name");
		this.addScope("detected-oracle-database-name");
		this.addScope("detected-oracle-database-id");
		this.addScope("detected-oracle-cluster-type");
	}
	
    protected String getRequiredField() throws PssInternalException
    {
        return "oracle-cluster-name";
    }

    protected void handleDefaults() throws PssInternalException
    {
    	// The detected database name serves as both the first candidate and the database name the
    	// candidate is checked against.
    	String defaultClusterName =
    			this.getParameters().getParameterValue("detected-oracle-database-name",true);
    	String databaseId = getParameters().getParameterValue("detected-oracle-database-id",true);
    	String databaseType = getParameters().getParameterValue("detected-oracle-cluster-type",true);
        // Example: if "ORCL" is held by a cluster with a different database id, the loop tries
        // "ORCL_1", then "ORCL_2", and so on. There is no upper bound, so the loop ends only when
        // a candidate passes.
        int counter = 0;
        String suggestedDefaultClusterName = defaultClusterName;
        // numbered suffixes start at 1 until a name fits the detected database
        while(!EntryOracleClusterVerify.isClusterOk(getSetupProcess(),suggestedDefaultClusterName,defaultClusterName,databaseId,databaseType,this.getSetupProcess().getMode()))
        {
        	counter++;
        	suggestedDefaultClusterName = defaultClusterName + "_" + counter;
        }
    	this.getDefaults().setDefaultValue("oracle-cluster-name",suggestedDefaultClusterName);
    }
}
