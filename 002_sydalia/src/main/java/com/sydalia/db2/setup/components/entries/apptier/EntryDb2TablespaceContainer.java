package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.installers.InstallerInstanceDb2;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Interactive component providing tablespace-container value , automatically filled with default value from registry.
 * <br><b>required fields</b>:
 * <br>property- {db2-instance} DB2 instance name; 
 * <br>property- {db2-tablespace}  DB2 tablespace; 
 * <br>property- {db2-user} DB2 user name;
 * <br>property- {db2-database} DB2 database name; 
 * <br>property- {db2-port} DB2 database port; 
 * @see CollectionEntryDetectOneField
 * @see SetupParameter
 * @see SetupProcess
 */
public class EntryDb2TablespaceContainer extends CollectionEntryDetectOneField {
	/**
	 * Holds the registry value or, failing that, the current tablespace name, and is recomputed on
	 * every call.
	 */
	private String m_tablespaceContainer;
    private boolean m_tablespaceEnabled = true;
	
	/**
	 * Shared by all instances; it is filled on first use and only caches the EntryDb2Tablespace
	 * class for the lookup.
	 */
	private static Class entryDb2TablespaceClass;

	/**
	 * Create a new collection entry instance for the tablespace-container, automatically filled with default value from registry.
	 * @param setupProc the setup process this entry belongs to.
	 */
	public EntryDb2TablespaceContainer(SetupProcess setupProc) throws PssInternalException {
		super(setupProc);
		addScope("db2-instance");
		addScope("db2-database");
        addScope("db2-partition");
        addScope("db2-user");
        addScope("db2-encrypted-password");
		addScope("db2-port");
		addScope("db2-tablespace");
		addScope("db2-home");
		addScope("db2-cluster-name");
		addScope("db2-cluster-phys-id");
        addScope("detected-proxy-id");
	}

    /**
     * The parameter name to input the parameter value.
     * @return the parameter name to input the parameter value.
     */
    protected String getRequiredField() throws PssInternalException {
        return "db2-tablespace-container";
    }


    /**
     * Create the tablespace-container value from default.
     */
    protected void handleDefaults() throws PssInternalException {
        // Must run first, because it fills m_tablespaceContainer with the value used as the
        // default.
        getTablespaceParameters();
        getDefaults().setDefaultValue(getRequiredField(), m_tablespaceContainer);
    }


    /**
     * Check if tablespace-container enabled.
     */
    protected boolean isEnabled() throws PssInternalException {
        getTablespaceParameters();
        return m_tablespaceEnabled;
    }

    /**
     * Create tablespace_container name for the instances.
     */
    private void getTablespaceParameters() throws PssInternalException {
    	m_tablespaceContainer = getTablespaceContainerFromRegistry();
    	// With no container in the registry, the default is the tablespace name itself, for
    	// example "TS1" gives container "TS1".
    	if (m_tablespaceContainer.equals("")){
    		m_tablespaceContainer = getParameters().getParameterValue("db2-tablespace", true);
    	}
    	CollectionEntries entries = getEntries();
    	
        Class entryClass = entryDb2TablespaceClass;
        if (null == entryClass) {
            entryClass = new EntryDb2Tablespace[0].getClass().getComponentType();
            entryDb2TablespaceClass = entryClass;
        }
        // Assumes an EntryDb2Tablespace is present in the same entry collection; without one the
        // cast result is null and the next line throws.
        EntryDb2Tablespace entryDb2Tablespace = 
            (EntryDb2Tablespace)entries.getFirstEntryByClass(entryClass);
    	
    	// The container follows the tablespace entry, so it is editable only when no tablespace is
    	// registered for the cluster.
    	m_tablespaceEnabled = entryDb2Tablespace.isTablespaceEnabled();
    	
    }
    
    /**
     * Retrieve the tablespace container from registry cluster.
     */
    public String getTablespaceContainerFromRegistry() throws PssInternalException {
    	String existingTablespaceContainer = "";
        String clusterPath = InstallerInstanceDb2.getClusterRegistryPath(getSetupProcess());
        String tablespaceContainerPath = clusterPath+"db2-tablespace-container";
    	try {
    		existingTablespaceContainer = RegistryWrapper.getValue(tablespaceContainerPath,getSetupProcess());
    		setParameterAndForceDefaults("db2-tablespace-container", existingTablespaceContainer);
    	}
        catch (InfraException e) {
            SetupLogger.getLogger().fine("ignoring errors cluster "+tablespaceContainerPath+" does not exist in registry",e);
        }
    	return existingTablespaceContainer;
    }
    
}
