package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.installers.InstallerInstanceDb2;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;

/**
 *  Interactive component providing database user name search capabilities.
 *  In case the user exist in cluster registration then it will be used as the db user.
 *  <br><b>required fields</b>:
 *  <br>property- {db2-database} DB2 database name;
 *  @see CollectionEntryDetectOneField
 *  @see SetupProcess
 *  @see SetupParameter
 */
public class EntryDb2User extends CollectionEntryDetectOneField {
      private boolean m_userEnabled;
    private String m_userName;
    private String m_detectedPrefix;
    private static Class entryDb2Db2InstanceClass;

    /**
     * Create a new collection entry instance for the database user search.
     * @param setupProc the setup process this entry belongs to.
     */
    public EntryDb2User(SetupProcess setupProc) throws PssInternalException {
        super(setupProc);
        addScope("db2-database");
        addScope("db2-cluster-type");
        addScope("collector-server-machine-name");
        addScope("db2-instance");
        addScope("detected-proxy-id");
     }

    /**
     * The field this entry fills.
     */
    protected String getRequiredField() throws PssInternalException {
        return "db2-user";
    }

    /**
     * An empty registry value leaves whatever default is already set in place.
     */
    protected void handleDefaults() throws PssInternalException {
        getUserFromScriptResult();
        if (!m_userName.equals("")) {
            getDefaults().setDefaultValue(getRequiredField(), m_userName);
        }
    }


    /**
     * Check if user enabled.
     */
    protected boolean isEnabled() throws PssInternalException {
        getUserFromScriptResult();
        return m_userEnabled;
    }

    /**
     * Create the user for the instances.
     */
    private void getUserFromScriptResult() throws PssInternalException {
    // Cluster name and physical ID must be set before the registry read, because the cluster
    // registry path may depend on them.
    setParameters();
    getUserNameFromRegistry();
    m_userEnabled = false;   
        // The user field is editable only when no user is registered for the cluster.
        if (m_userName.equals("")){
            m_userEnabled = true;
        }
    }

    /**
     * Set the parameters for this collection entry.
     */
    private void setParameters() throws PssInternalException {
        CollectionEntries entries = getEntries();
        Class entryClass = entryDb2Db2InstanceClass;
        if (null == entryClass) {
            entryClass = new EntryDb2Db2Instance[0].getClass().getComponentType();
            entryDb2Db2InstanceClass = entryClass;
        }
        EntryDb2Db2Instance detect = 
            (EntryDb2Db2Instance)entries.getFirstEntryByClass(entryClass);
        // Reuses the instance entry's detect results instead of running another script.
        LinkedList<ScriptResult> list = detect.getScriptResult();
        setDetectedPrefix();
        for (ScriptResult result : list) {
            if (result instanceof ScriptResultDetect) {
                ScriptResultDetect resultDetect = (ScriptResultDetect)result;
                // A result that matches the cluster name cannot also be the physical ID, so the
                // second check is skipped.
                if (setParameter(resultDetect, "db2-cluster-name")){
                    continue;
                }
                setParameter(resultDetect, "db2-cluster-phys-id");
            }
        }
        // Defaults come after the detected values; because setParameterIfNotSet never overwrites,
        // they fill only what was neither set before nor detected.
        setDefaultClusterProperties(); 
    }
    
    /**
     * Checks if the given detect result is for the given parameter and then 
     * sets the parameter to the detected value.
     * @param resultDetect the detect result
     * @param parameterName the parameter name to set
     * @return true if the parameter was set, false otherwise.
     */
    private boolean setParameter(ScriptResultDetect resultDetect, String parameterName) throws PssInternalException {
        if (resultDetect.getDetectedName().equals(m_detectedPrefix + parameterName)) {
            getParameters().setParameterIfNotSet(parameterName, resultDetect.getDetectedValue());
            return true;
        }
        return false;
    }
    
    
    /**
     * Sets the db2 detect script prefix, according to which the detected db2 parameters are read from
     * the registry.
     */
    private void setDetectedPrefix() throws PssInternalException {
        // For example instance "db2inst1" and database "sample" give the prefix
        // "db2inst1/SAMPLE/"; only the database part is upper-cased.
        m_detectedPrefix = 
            getParameters().getParameterValue("db2-instance", true) + "/" 
            + EnhancedString.upper(getParameters().getParameterValue("db2-database", true)) + "/";
    }
    

    
	/**
	 * Set the default cluster name and physical ID to "instance.database" if not set yet.
	 */
	private void setDefaultClusterProperties() throws PssInternalException {
		// For example instance "db2inst1" and database "sample" give "db2inst1.sample" for both
		// the name and the physical ID.
		String defaultClusterName = getParameters().getParameterValue("db2-instance", true) 
			+ "." + getParameters().getParameterValue("db2-database", true);
		getParameters().setParameterIfNotSet("db2-cluster-name", defaultClusterName);
		getParameters().setParameterIfNotSet("db2-cluster-phys-id", defaultClusterName);
	}
	
    /**
     * Retrieve the DB2 user name from registry cluster.
     */
    private void getUserNameFromRegistry() throws PssInternalException {
    	// Reset on each call so a failed lookup never leaves an earlier user in place.
    	m_userName = "";
        String clusterPath = InstallerInstanceDb2.getClusterRegistryPath(getSetupProcess());
        String path = clusterPath+"db2-user";
        try {
            m_userName = RegistryWrapper.getValue(path,getSetupProcess());
            setParameterAndForceDefaults("db2-user", m_userName);
        }
        catch (InfraException e) {
            SetupLogger.getLogger().fine("ignoring errors cluster "+path+" does not exist in registry",e);
        }
    }

    /**
     * In case db2-user exists in registry cluster, returns it.
     * Otherwise, returns an empty string.
     * @return the existing user
     * @throws PssInternalException in case of an error
     */
    public String getRegistryUser() throws PssInternalException {
    	// This recomputes the cluster parameters and the registry lookup rather than returning a
    	// cached name.
    	getUserFromScriptResult();
    	return m_userName;
    }

}
