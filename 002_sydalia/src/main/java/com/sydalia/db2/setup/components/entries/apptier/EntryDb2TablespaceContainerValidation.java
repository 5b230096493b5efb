package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Interactive component providing validation for tablespace-container parameter in case of adding instances.
 * <br><b>required fields</b>:
 * <br>property- {db2-tablespace-container}  DB2 tablespace-container; 
 * <br>property- {collector-server-machine-name} Tier server name;
 * <br>property- {db2-user} DB2 user name;
 * <br>property- {db2-tablespace}  DB2 tablespace name; 
 * <br>property- {db2-cluster-phys-id} DB2 cluster phisical ID; 
 * <br>property- {db2-cluster-name} DB2 cluster name; 
 * <br>property- {db2-database} DB2 database name; 
 * <br>property- {db2-cluster-type} Cluster type;
 * @see CollectionEntryNoResponse
 * @see SetupParameter
 * @see SetupProcess
 */
public class EntryDb2TablespaceContainerValidation extends CollectionEntryNoResponse {

	/**
	 * Create a new collection entry instance for the tablespace-container validation.
	 * @param setupProc the setup process this entry belongs to.
	 */
	public EntryDb2TablespaceContainerValidation(SetupProcess setupProc) throws PssInternalException {
		super(setupProc);
		addScope("db2-user");
        addScope("db2-tablespace");
        addScope("db2-cluster-phys-id");
        addScope("db2-cluster-name");
        addScope("db2-database");
        addScope("db2-cluster-type");
        addScope("collector-server-machine-name");
        addScope("db2-instance");
        addScope("db2-tablespace-container");
	}

	/**
	 * Mark tablespace-container value as changed for syntax validation.
	 */
	protected void execute() throws PssInternalException {
		// Marking the value as explicitly changed makes it go through syntax validation even when
		// it came from a default.
		getDefaults().setExplicitChanged("db2-tablespace-container");
	}
	

	/**
	 * Get the priority of the parameter's execution.
	 * @return the parameter's priority.
	 */
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		// SYNTAX priority places this check with the other syntax validations.
		return CollectionEntryPriority.SYNTAX;
	}
}
