package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Interactive component providing validation for tablespace parameter in case of adding instances.
 * <br><b>required fields</b>:
 * <br>property- {db2-user} DB2 user name;
 * <br>property- {db2-tablespace}  DB2 tablespace name; 
 * <br>property- {collector-server-machine-name} Tier server name;
 * <br>property- {db2-cluster-phys-id} DB2 cluster phisical ID; 
 * <br>property- {db2-cluster-name} DB2 cluster name; 
 * <br>property- {db2-database} DB2 database name; 
 * @see CollectionEntryNoResponse
 * @see SetupParameter
 * @see SetupProcess
 */
public class EntryDb2TablespaceValidation extends CollectionEntryNoResponse {
    private String m_existingTablespace;
	
	private static Class entryDb2TablespaceClass;

	/**
	 * Create a new collection entry instance for the tablespace validation.
	 * @param setupProc the setup process this entry belongs to.
	 */
	public EntryDb2TablespaceValidation(SetupProcess setupProc) throws PssInternalException {
		super(setupProc);
		addScope("db2-user");
        addScope("db2-tablespace");
        addScope("db2-cluster-phys-id");
        addScope("db2-cluster-name");
        addScope("db2-database");
        addScope("collector-server-machine-name");
        addScope("db2-instance");
	}

	/**
	 * Validate tablespace value for adding instance.
	 */
	protected void execute() throws PssInternalException {
    	// Must come first: checkTablesapce reads m_existingTablespace, which is set here.
    	getTablespaceFromRegistry();
    	checkTablesapce();
    }
	
	/**
	 * Check tablespace parameter value
	 */
	private void checkTablesapce() throws PssInternalException {
    	// Nothing is registered for the cluster, so any tablespace is accepted.
    	if (m_existingTablespace.equals("")) {
    		return;
    	}
    	if (m_existingTablespace.equals(getParameters().getParameterValue("db2-tablespace", true))) {
    		return;
    	}
        // A chosen tablespace that differs from the registered one is rejected, and the message
        // names the registered tablespace.
        UiMessage message = new UiMessage(17675);
        message.setParameter("db2-tablespace", m_existingTablespace);
        InfraException e = new InfraException(message);
        throw e;

	}
	
    
    /**
     * Retrieve exsiting tablespace from registry cluster.
     */
    private void getTablespaceFromRegistry() throws PssInternalException {
    	CollectionEntries entries = getEntries();
    	
        Class entryClass = entryDb2TablespaceClass;
        if (null == entryClass) {
            entryClass = new EntryDb2Tablespace[0].getClass().getComponentType();
            entryDb2TablespaceClass = entryClass;
        }
        EntryDb2Tablespace detect = 
            (EntryDb2Tablespace)entries.getFirstEntryByClass(entryClass);
    	// Calling this also forces the db2-tablespace parameter to the registered value when one
    	// exists.
    	m_existingTablespace = detect.getTablespaceFromRegistry();
        // getList may run the detect script the first time; the result records whether the chosen
        // tablespace was among those detected or registered.
        boolean tablespaceExists = detect.getList().contains(getParameters().getParameterValue("db2-tablespace", true));
        		
        getParameters().setParameter("db2-tablespace-exists", tablespaceExists);
    }
    

	/**
	 * Get the priority of the parameter's execution.
	 * @return the parameter's priority.
	 */
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}
}
