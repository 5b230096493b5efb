package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.entries.tier.EntryTierInstanceServerNameLowerCase;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

/**
 * SetupProcess associated with a remote tier installation. This process has a collector
 * 
 */
public abstract class SetupProcessTierRemote extends SetupProcessTierWithCollector {
    public static final String PARAMETER_SERVER_INSTANCE = "instance-server-machine-name";

    /**
     * Returns the type of the collector to be used.
     * 
     */
    public abstract ComponentInstallationType getCollectorType() throws PssInternalException;

    /**
     * Function that defines the parameter-name where the instance server name is located.
     * 
     * @return parameter name
     */
    public String getInstanceServerNameParameterName() throws PssInternalException {
        return PARAMETER_SERVER_INSTANCE;
    }

    /**
     * Loads the instance server name and the collector server parameters
     */
    protected void loadSelfParameters(LoadPasswords a_loadPasswords, boolean a_blockByServerVersion) throws PssInternalException {
        super.loadSelfParameters(a_loadPasswords, a_blockByServerVersion);
        // Without an "instance-id" the instance is not known yet, so the instance server name and
        // the collector server parameters are left unset rather than failing.
        Integer instanceId = getParameters().getParameterValueAsInteger("instance-id", false);
        if (instanceId == null) {
            return;
        }
        // The instance's server name is stored under PARAMETER_SERVER_INSTANCE before the
        // collector lookup, so later entries and setInstanceName can read it.
        DbInstance instance = DbInstance.loadById(instanceId, true);
        Parameters parameters = getParameters();
        parameters.setParameter(PARAMETER_SERVER_INSTANCE, instance.getServer().getName());
        loadCollectorServerParameters(instance, a_blockByServerVersion, a_loadPasswords);

    }

    /**
     * Resolves the collector server and loads its server parameters. An explicit
     * collector-server-machine-name wins; otherwise the first installation of the collector type
     * linked to the instance is used and its server name is written back into the parameters.
     */
    private void loadCollectorServerParameters(DbInstance a_instance, boolean a_blockByServerVersion, LoadPasswords a_loadPasswords)
            throws PssInternalException {
        DbServer collectorServer;
        ComponentInstallationType type = getCollectorType();
        collectorServer = null;
        String serverName = getParameters().getParameterValue(PARAMETER_SERVER_COLLECTOR, false);
        if (serverName == null) {
            // the first installation of the collector type that is connected to the instance
            Iterator<DbInstanceInstallation> iterator = a_instance.getInstanceInstallations(true).filterByComponentType(type).iterator();
            if (iterator.hasNext()) {
                DbInstanceInstallation instinstInstallation = iterator.next();
                collectorServer = instinstInstallation.getInstallation().getServer();
                getParameters().setParameter(PARAMETER_SERVER_COLLECTOR, collectorServer.getName());
            }
        } else {
            collectorServer = DbServer.loadByProxyAndName(getProxy(), serverName, true, true);
        }
        // Neither an explicit name nor a linked installation produced a server, so setup cannot go
        // on without a collector.
        if (collectorServer == null) {
            throw new InfraException(null, "unable to detect " + PARAMETER_SERVER_COLLECTOR);
        }
        // Runs after PARAMETER_SERVER_COLLECTOR is set, so the collector server's parameters
        // always match the name kept in the parameters.
        SetupProcessServer.loadServerParameters(collectorServer, getParameters(), a_blockByServerVersion, false, a_loadPasswords);
    }

    /**
     * Adds the instance server name entry to the collection entries.
     */
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        CollectionEntries entriesCollection = super.getCollectionEntries();
        entriesCollection.addEntry(new EntryTierInstanceServerNameLowerCase(this));
        return entriesCollection;
    }

    /**
     * Sets the 'instance-name' parameter in the setup process, so that the full qualified instance name can be addressed.
     * 
     * @param a_parameters
     * @param a_defaults
     */
    public static void setInstanceName(Parameters a_parameters, Defaults a_defaults, String a_parameterNameInstanceNameSuffix)
            throws PssInternalException {
        // Both values are read as mandatory, so the instance server name must already be loaded,
        // typically by loadSelfParameters.
        String instanceNameSuffix = a_parameters.getParameterValue(a_parameterNameInstanceNameSuffix, true);
        String instanceServerName = a_parameters.getParameterValue(SetupProcessTierRemote.PARAMETER_SERVER_INSTANCE, true);
        // Builds "server\suffix" in upper case, for example server "db01" and suffix "inst1" give
        // "DB01\INST1". The same Parameter object is also stored as a default when defaults are
        // given.
        String instanceName = instanceServerName + "\\" + instanceNameSuffix;
        Parameter parameter = new Parameter("instance-name", EnhancedString.upper(instanceName));
        a_parameters.setParameter(parameter);
        if (a_defaults != null) {
            a_defaults.setDefaultValue(parameter);
        }
    }

    /**
     * Updates the parameter 'parameterNameInstanceNameSuffix' as the suffix of 'instance-name' parameter. in case parameter 'instance-name' is
     * not found, then setup db is accessed (based on 'instance-id').
     * 
     * @param parameters
     *            container
     * @param parameterNameInstanceNameSuffix
     *            to be updated
     * @throws PssInternalException
     */
    public static void loadInstanceNameSuffix(Parameters parameters, String parameterNameInstanceNameSuffix) throws PssInternalException {
        // A stored "instance-name" is preferred; the setup db is read through "instance-id" only
        // when it is absent, and then "instance-id" is mandatory.
        String instanceName = parameters.getParameterValue("instance-name", false);
        if (instanceName == null) {
            Integer instanceId = parameters.getParameterValueAsInteger("instance-id", true);
            DbInstance dbInstance = DbInstance.loadById(instanceId, true);
            instanceName = dbInstance.getName();
        }

        // The suffix is everything after the first backslash, so "DB01\INST1" yields "INST1"; a
        // name with no backslash is used whole as the suffix.
        int separatorIndex = instanceName.indexOf("\\");
        if (separatorIndex == -1) {
            parameters.setParameter(parameterNameInstanceNameSuffix, instanceName);
        } else {
            String instanceMachineName = instanceName.substring(separatorIndex + 1, instanceName.length());
            parameters.setParameter(parameterNameInstanceNameSuffix, instanceMachineName);

        }
    }

}
