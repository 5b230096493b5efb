/*
 * Defines the local .NET application-tier setup process: the entries it collects, the parameters
 * it loads and the single mandatory collector component it installs. getCollectionEntries extends
 * the inherited entries with .NET detection, validation and naming entries, and makes two
 * detection entries depend on instance detection. loadSelfParameters loads the collector type's
 * stored settings after the base ones, and getComponents asks the factory for one mandatory
 * collector. The constants are the parameter keys the .NET installers read. The registry path
 * helpers build the same path from either the live process or a stored DbInstance.
 */
package com.sydalia.dotnet.setup.components.processes;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetAppTierSupportMatrix;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetApplicationPool;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectInstances;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectType;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectWebInstances;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetGetServers;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetInstanceName;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetInstanceNameValidate;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetProcessName;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetSyntaxMandatory;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetVerifyCollector;
import com.sydalia.dotnet.setup.components.types.ComponentInstallationTypeDotNetCollector;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class SetupProcessTierDotNet extends SetupProcessTierLocal
{
    /**
     * The .NET installers look up these keys through getParameterValue; PARAMETER_TYPE switches
     * them between web and general behaviour.
     */
    public static final String PARAMETER_APPLICATION_POOL = "application-pool";
    public static final String PARAMETER_APPLICATION_NAME = "application-name";
    public static final String PARAMETER_TYPE = "type";
    public static final String PARAMETER_PROCESS_NAME = "process-name";

    @Override
    public TechnologyCode getInstanceTechnology()
    {
        return RegisteredProductDotNet.TECHNOLOGY_DOTNET;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException
    {
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
        // The inherited entries come first, and the .NET entries are appended to the same
        // collection in the order below.
        CollectionEntries entries = super.getCollectionEntries();

        // Held in a variable before it is added so that the web-instance and type detection
        // entries further down can name it as a dependency.
        EntryDotNetDetectInstances entryDotNetDetectInstances = new EntryDotNetDetectInstances(this);
        entries.addEntry(new EntryDotNetAppTierSupportMatrix(this)); // Check Matrix APM Technology and Version
        entries.addEntry(entryDotNetDetectInstances);

        entries.addEntry(new EntryDotNetGetServers(this));
        entries.addEntry(new EntryDotNetSyntaxMandatory(this));
        entries.addEntry(new EntryDotNetApplicationPool(this));
        entries.addEntry(new EntryDotNetVerifyCollector(this));        

        EntryDotNetDetectWebInstances entryDotNetDetectWebInstances = new EntryDotNetDetectWebInstances(this);
        // Both web-instance detection and type detection are registered as depending on instance
        // detection.
        entryDotNetDetectWebInstances.addDependency(entryDotNetDetectInstances);
        entries.addEntry(entryDotNetDetectWebInstances);

        EntryDotNetDetectType entryDotNetDetectType = new EntryDotNetDetectType(this);
        entryDotNetDetectType.addDependency(entryDotNetDetectInstances);
        entries.addEntry(entryDotNetDetectType);

        entries.addEntry(new EntryDotNetInstanceName(this));
        entries.addEntry(new EntryDotNetInstanceNameValidate(this));
        entries.addEntry(new EntryDotNetProcessName(this));

        entries.addEntry(new EntryTierName(this));

        // The closing entries check the focal component of the TPM product type and the framework
        // requirement, passing the .NET technology code to all but the first.
        entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductTpm.TYPE_FOCAL));
        entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductTpm.TYPE_FOCAL, RegisteredProductDotNet.TECHNOLOGY_DOTNET));
        
        entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductDotNet.TECHNOLOGY_DOTNET));
        

        return entries;
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
    {
        // Base parameters load first. The collector type then loads its stored values into this
        // process with the same LoadPasswords setting.
        super.loadSelfParameters(loadPasswords, blockByServerVersion);

        ComponentInstallationType componentInstallationType;
        componentInstallationType = new ComponentInstallationTypeDotNetCollector();
        componentInstallationType.registryLoad(this, loadPasswords);
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
        ComponentsInstallations componentsInstallations = new ComponentsInstallations();

        FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();

        ComponentInstallationType collectorType = new ComponentInstallationTypeDotNetCollector();
        // Exactly one component is returned: a mandatory collector of the .NET collector type,
        // produced by the factory.
        ComponentInstallation componentInstallationCollector = factoryComponentInstallation.produceMandatoryCollector(this, collectorType);
        componentsInstallations.addComponentInstallation(componentInstallationCollector);

        return componentsInstallations;
    }

    /**
     * Uses this process's server and instance name. The static overloads give the same result from
     * a DbInstance, so a path built during setup matches one built later from the database.
     */
    public String getInstanceRegistryPath() throws PssInternalException
    {
        String instanceServerName = getInstanceServerName();
        String instanceName = getInstanceName();
        return getInstanceRegistryPath(instanceServerName, instanceName);
    }

    public static String getInstanceRegistryPath(DbInstance dbInstance) throws PssInternalException
    {
        String instanceServerName = dbInstance.getServer().getName();
        String instanceName = dbInstance.getName();

        return getInstanceRegistryPath(instanceServerName, instanceName);
    }

    /**
     * Worked example: server srv01 and instance app1 give /registry/instances/dotnet/srv01/app1.
     * The names are appended as given, so a slash inside either name adds a path level.
     */
    public static String getInstanceRegistryPath(String instanceServerName, String instanceName) throws PssInternalException
    {
        StringBuffer retVal = new StringBuffer();

        retVal.append("/registry/instances/dotnet");
        retVal.append("/");
        retVal.append(instanceServerName);
        retVal.append("/");
        retVal.append(instanceName);

        return retVal.toString();
    }

}
