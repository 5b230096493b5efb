/*
 * Derives and tracks the parameter names and scopes for one server machine role from a prefix, so
 * prefix "db" gives the machine-name parameter "db-server-machine-name". Entries call handleScope
 * to depend on that parameter and on the optional exists flag. isScopeExists then adds a scope
 * built from the chosen machine name, and it records each added scope in two parallel lists so
 * that a later call with the same prefix first removes what it added before. isMandatory decides
 * whether the server's parameters must be collected. The getters build per-server names by
 * appending the machine name, for example "server-machine-port-" plus "m1".
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * this class a helper class to handle the server machine parameters
 */
public class ServerEntryUtil {
    private String m_serverPrefix;
    /**
     * Name of an optional boolean parameter telling whether this server is used; when null,
     * isMandatory returns true and isScopeExists skips the flag check.
     */
    private String m_existsParameter;
    
    /**
     * Parallel to m_addedScopesValues: the element at each index is the prefix that produced the
     * scope at the same index; both lists grow together in isScopeExists and shrink together in
     * removeOldScopes.
     */
    private LinkedList<String> m_addedScopePrefixes = new LinkedList<String>();
    private LinkedList<String> m_addedScopesValues = new LinkedList<String>();
    
    public ServerEntryUtil(String serverPrefix, String existsParameter) {
        this.m_serverPrefix = serverPrefix;     
        this.m_existsParameter = existsParameter;
    }

    public void handleScope(CollectionEntry entry) throws PssInternalException {
        entry.addScope(m_serverPrefix + "-server-machine-name");
        if (m_existsParameter != null)
            entry.addScope(m_existsParameter);      
    }

    /* this method is being called by other entries to update the scopes based on the selected server name */
    public boolean isScopeExists(CollectionEntry entry, String serverParameterPrefix, boolean forceMandatory)
        throws PssInternalException {
        // Used by entries that handle all machines
        if (serverParameterPrefix == null) {
            return true; 
        }

        // An unset or false exists flag means the server is not used, so the entry gets no
        // per-server scope.
        if (m_existsParameter != null) {
            Boolean exists = entry.getParameters().getParameterValueAsBoolean (m_existsParameter,forceMandatory);        
            if (exists == null) {
                return false;
            }
            else if (exists == false) {
                return false;
            }
        }

        // No machine name chosen yet: report true but add no scope, since the scope name cannot be
        // built.
        String name = entry.getParameters().getParameterValue(m_serverPrefix + "-server-machine-name", forceMandatory);
        if (name == null) {
            return true;
        }

        // When there is no proxy, the application entry will not work, so there will be no field entry for this server.
        if (entry.getParameters().getParameter("detected-proxy-id", false) == null) 
            return false;           

        // Skip server entries when the server is already installed
        if (SetupProcessServer.isInstalledOnServer(entry.getParameters(), m_serverPrefix))
            return false;

        // Drop the scope added earlier for this prefix so that a changed machine name replaces the
        // scope instead of adding to it: with prefix "p-", moving from "a" to "b" removes "p-a"
        // and adds "p-b".
        removeOldScopes(entry, serverParameterPrefix);

        String scope = serverParameterPrefix + name;
        entry.addScope(scope);
        m_addedScopePrefixes.add(serverParameterPrefix);    
        m_addedScopesValues.add(scope);
        
        return true; 
    }

    /**
     * Walks both lists in step and removes every pair whose prefix matches, from the entry and
     * from both lists; the lists always have equal length, so checking hasNext on one iterator is
     * enough.
     */
    private void removeOldScopes(CollectionEntry entry, String serverParameterPrefix) throws PssInternalException {
        Iterator<String> prefixes = m_addedScopePrefixes.iterator();
        Iterator<String> values = m_addedScopesValues.iterator();
        
        while (prefixes.hasNext()) {
            String scope = values.next();
            String prefix = prefixes.next();
            
            if (prefix.equals(serverParameterPrefix)) {
                entry.removeScope(scope);
                prefixes.remove();
                values.remove();
            }
        }
    }

    public boolean isMandatory (CollectionEntry entry) throws PssInternalException {
        return isMandatory (entry, false);
    }

    public boolean isMandatory (CollectionEntry entry, boolean isRequiredForExistingServer) throws PssInternalException {
        // When the operation mode ignores parameter changes, nothing is mandatory, even before the
        // exists flag is read.
        if (ServerOperationMode.produce (entry.getParameters()).isIgnoreParametersChange()) {
            return false;
        }
        if (m_existsParameter == null)
            return true;

        // Unlike isScopeExists, this read is always forced; an unset flag keeps the parameters
        // mandatory.
        Boolean exists = entry.getParameters().getParameterValueAsBoolean (m_existsParameter,true);
        if (exists == null)
            return true;

        if (exists == false)
            return false;

        // Callers that need the parameters even for an installed server pass true and skip the
        // installed-server check below.
        if (!isRequiredForExistingServer ) {
            // Don't require the parameters if the server is already installed
            String parameter = m_serverPrefix + "-server-machine-name";
            // The installed check runs only once a machine name parameter is present.
            if ( entry.getParameters().getParameter(parameter, false) != null ) {

                if (SetupProcessServer.isInstalledOnServer(entry.getParameters(), m_serverPrefix)) {
                    // if server was already installed, don't require the scopes
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * For requiredField "x-" and machine "m1" the result is "x-m1"; with no machine chosen it is
     * the empty string.
     */
    public String getRequiredField (CollectionEntry entry, String requiredField) throws PssInternalException {
        String name = entry.getParameters().getParameterValue (m_serverPrefix + "-server-machine-name", false);
        if (name == null)
            return "";

        return requiredField + name;
    }

    /**
     * A default for the per-server port parameter wins; only when none exists is the parameter
     * read, forced.
     */
    public int getServerPort (CollectionEntry entry) throws PssInternalException {
        String portParameter = getParameterName(entry, "server-machine-port-");
        Integer port = entry.getDefaults().getParameterValueAsInteger(portParameter);

        if (port == null)
            port = entry.getParameters().getParameterValueAsInteger(portParameter, true);

        return port;
    }

    /* this method returns the full server machine name in case the "server-machine-physical-name-" parameter is available*/
    public String getServerFullName(CollectionEntry entry)  throws PssInternalException {
        // For machine "m1" this looks up "server-machine-physical-name-m1" and falls back to "m1"
        // when that parameter has no value.
        String serverName = getServerName(entry);
        String parameter = "server-machine-physical-name-" + serverName;
        String value = entry.getParameters().getParameterValue(parameter, false);

        if (value != null)
            return value;

        return getServerName(entry);
    }

    public String getServerName (CollectionEntry entry) throws PssInternalException {
        String parameter = m_serverPrefix + "-server-machine-name";
        return entry.getParameters().getParameterValue(parameter,true);
    }

    public String getServerParameter (CollectionEntry entry) throws PssInternalException {
        return m_serverPrefix + "-server-machine-name";
    }
    
    /**
     * Forced read of the machine name, so "server-machine-port-" becomes "server-machine-port-m1".
     */
    public String getParameterName(CollectionEntry entry, String parameter) throws PssInternalException {
    	String name = getServerName(entry);
    	return parameter + name;
    }
    
    /**
     * Works with loadDefaultForChangedServerName: this stores the value of the per-server
     * parameter, such as "p-m1", as the default of the plain name "p-". Once the machine becomes
     * "m2", the load method copies it to "p-m2". Both do nothing without a GUI.
     */
    public void setDefaultForChangedServerName(CollectionEntry entry, String parameterName) throws PssInternalException {
    	if (entry.getSetupProcess().getGuiApi() == null)
    		return;	
    	
    	String value = entry.getParameters().getParameterValue(getParameterName(entry, parameterName), true);
    	
    	entry.getDefaults().setDefaultValue(parameterName, value);
    }

    /**
     * Returns true only when there is a GUI, the process is a server setup and a stored default
     * exists.
     */
    public boolean loadDefaultForChangedServerName(CollectionEntry entry, String parameterName) throws PssInternalException {
    	if (entry.getSetupProcess().getGuiApi() == null)
    		return false;
    	
    	if (! (entry.getSetupProcess() instanceof SetupProcessServer))
    		return false;
    	
    	String value = entry.getDefaults().getParameterValue(parameterName);
    	if (value == null)
    		return false;
    	
    	entry.getDefaults().setDefaultValue(getParameterName(entry, parameterName), value);
    	
    	return true;
    }
    
    /**
     * Loads the server by proxy and machine name; a server without a registered listener is
     * reported as null, as if not installed.
     */
    public DbServer getInstalledDbServer(CollectionEntry entry) throws PssInternalException {
    	
    	DbServer dbServer = DbServer.loadByProxyAndName(entry.getSetupProcess().getProxy(), getServerName(entry), false, false);
    	
    	if (dbServer != null) {
        	// the setup might have failed without real changes being done
        	if (! (RegisteredProductInfrastructure.containsListener(dbServer, false)))
        		dbServer = null;
    	}
    	
    	return dbServer;
    }
}
