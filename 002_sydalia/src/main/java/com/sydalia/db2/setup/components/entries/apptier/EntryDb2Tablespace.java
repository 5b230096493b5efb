package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.installers.InstallerInstanceDb2;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

/**
 * Interactive component providing tablespaces scan capabilities.
 * <br><b>required fields</b>:
 * <br>property- {db2-instance} DB2 instance name;
 * @see CollectionEntryDetectList
 * @see ScriptCollection
 * @see com.sydalia.infra.setup.core.parameter.SetupParameter
 * @see SetupProcess
 */
public class EntryDb2Tablespace extends CollectionEntryDetectList {
    /**
     * Created lazily by runScript and kept, so the detect script runs at most once per entry
     * instance; later list requests reuse its results.
     */
    private ScriptCollection m_script = null;
    private LinkedList<String> m_tablesapcesList;
    private boolean m_tablespaceEnabled = true;

    /**
     * Create a new collection entry instance for the DB2 tablespaces search.
     * @param setupProc the setup process this entry belongs to.
     */
    public EntryDb2Tablespace(SetupProcess setupProc) throws PssInternalException {
        super(setupProc);
        addScope("db2-instance");
        addScope("db2-database");
        addScope("db2-partition");
        addScope("db2-user");
        addScope("db2-encrypted-password");
        addScope("db2-port");
        addScope("db2-cluster-name");
        addScope("db2-cluster-phys-id");
        addScope("detected-proxy-id");
    }


    /**
     * The parameter name to input the parameter value.
     * @return the parameter name to input the parameter value.
     */
    protected String getRequiredField() throws PssInternalException {
        return "db2-tablespace";
    }

    /**
     * Get the enabled list of options to choose from for the parameter.
     * @return the list of options to choose from for the parameter.
     * @throws PssInternalException in case of an error.
     */
    protected List<String> getList() throws PssInternalException {
        getTablespaceParameters();
        return m_tablesapcesList;
    }


    /**
     * Check if tablespace enabled.
     */
    protected boolean isEnabled() throws PssInternalException {
        getTablespaceParameters();
        return isTablespaceEnabled();
    }

    /**
     * @return Returns the m_tablespaceEnabled.
     */
    public boolean isTablespaceEnabled() {
        return m_tablespaceEnabled;
    }

    /**
     * Create the tablespaces list, either from the registry or from the detect script.
     */
    private void getTablespaceParameters() throws PssInternalException {
        // An empty string means no tablespace is stored under the cluster path, either because the
        // value is empty or because the registry lookup failed.
        String defaultTablespace = getTablespaceFromRegistry();
        // A tablespace already registered for the cluster wins: the list holds only that value and
        // the field is disabled, so added instances keep the cluster's tablespace.
        if (defaultTablespace.equals("")) {
            if (null == m_script) {
                runScript();
            }
            // Rebuilt on every call, even when the script is cached, so the default value is
            // reapplied each time.
            getTablespacesList();
        }
        else {
            m_tablesapcesList = new LinkedList<String>();
            m_tablesapcesList.add(defaultTablespace);
            // Other entries read this flag through isTablespaceEnabled, so it must be set before
            // they ask.
            m_tablespaceEnabled = false;
        }
    }
    
    /**
     * Retrieve the tablespace name from registry cluster.
     */
    public String getTablespaceFromRegistry() throws PssInternalException {
        // Stays empty when the registry read throws, which callers treat as "not registered".
        String existingTablespace = "";
        String clusterPath = InstallerInstanceDb2.getClusterRegistryPath(getSetupProcess());
        String tablespacePath = clusterPath+"db2-tablespace";
        try {
            existingTablespace = RegistryWrapper.getValue(tablespacePath,getSetupProcess());
            // Only reached on a successful read, so the parameter is forced to the registered
            // value only when one exists.
            setParameterAndForceDefaults("db2-tablespace", existingTablespace);
        }
        catch (InfraException e) {
            SetupLogger.getLogger().fine("ignoring errors cluster "+tablespacePath+" does not exist in registry",e);
        }
        return existingTablespace;
    }
    

    /**
     * Run script that detects the db2 instance tablespaces.
     * @throws PssInternalException in case of an error
     */
    private void runScript() throws PssInternalException {
        SetupProcessTier process = (SetupProcessTier)getSetupProcess();
        ScriptInput input = EntryVerifyDb2Instance.getScriptInput(process);
        
        m_script = new ScriptCollection(process, "ud-detect-tablespaces", input, process.getInstanceDbServer());
        // Optional detection lets setup go on when detection does not run; getScriptResults then
        // falls back to the bypass list.
        m_script.setOptionalDetection(true);
        m_script.invoke();
    }

    /**
     * Get the results of the script. If it run, gets the cached ones, 
     * otherwise a list with a default one.
     * @return the result of the detect script run.
     * @throws PssInternalException in case of an error
     */
    private LinkedList<ScriptResult> getScriptResults() throws PssInternalException {
        // When the script is not required, its results are not used and a single
        // default-tablespace result is produced instead.
        if (m_script.isRunScriptRequired()){
            return m_script.getScriptResults();
        }
        else{
            return getScriptResultBypass();
        }        
    }
    
    /**
     * Create the detect tablespace list to be used in case the script was not run.
     * @return the list containing the default tablespace.
     */
    private LinkedList<ScriptResult> getScriptResultBypass() {
        LinkedList<ScriptResult> scriptDetectList = new LinkedList<ScriptResult>();
        
        ScriptResultDetect tablespaceDefault = new ScriptResultDetect();
        tablespaceDefault.setDetectedName("db2-default-tablespace");
        // Only a default is supplied here, with no "db2-tablespace" result, so the bypass path
        // leaves the option list empty.
        tablespaceDefault.setDetectedValue("I3_DB2_DEFAULT_TABLESPACE");
        scriptDetectList.add(tablespaceDefault);
        return scriptDetectList;
    }

    
    /**
     * Create the tablespaces list.
     * @throws PssInternalException in case of an error
     */
    private void getTablespacesList() throws PssInternalException {
        m_tablesapcesList = new LinkedList<String>();        
    
        for (ScriptResult result : getScriptResults()) {
            if (result instanceof ScriptResultDetect) {
                ScriptResultDetect detect = (ScriptResultDetect)result;
                // The default-tablespace result sets the field's default rather than adding an
                // option; results of any other name or type are ignored.
                if (detect.getDetectedName().equals("db2-default-tablespace")) {
                    getDefaults().setDefaultValue("db2-tablespace", detect.getDetectedValue());
                }
                else if (detect.getDetectedName().equals("db2-tablespace")) {
                    m_tablesapcesList.add(detect.getDetectedValue());
                }
            }
        }
    }
    
}
