/*
 * Sets up the J2EE collector installation: for each monitored instance it writes the instance's
 * registry settings and, when a cluster is first installed, the cluster's shared default files,
 * and it removes them again on uninstall. registryAddPerInstance runs addInstanceRegistry first.
 * That step's copy call rebuilds the six RegistryParameter fields from the process's instance
 * registry path and writes the setup parameters into them. addClusterRegistry then reads the type
 * and version fields to build the vendor string and to choose the measurements file. The fields
 * are shared state rebuilt by every copy call, and the setup process passed in must be a
 * SetupProcessTierJ2ee, since several methods cast it.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.cluster.core.ClusterTemplateRegistry;
import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeCollector;
import com.sydalia.j2ee.setup.components.installers.InstallerInstanceJ2ee;
import com.sydalia.j2ee.setup.components.installers.InstallerJ2eeCollector;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

public class ComponentInstallationTypeJ2eeCollector extends ComponentInstallationTypeCollector
{

	/**
	 * Registry key suffix for the server vendor type, appended directly to the instance registry
	 * path in initRegistryParameters.
	 */
	public static final String TYPE = "app_server_vendor";
	/**
	 * Folder name under /registry/clusters/ that holds the J2EE cluster settings; see
	 * getClusterFolder.
	 */
	public static final String CLUSTERS_REGISTRY = "j2ee";
	/**
	 * These bindings between setup parameters and registry keys are null until
	 * initRegistryParameters runs and are replaced on each copy call, so their values belong to
	 * the last process copied.
	 */
	private RegistryParameter m_type;
	private RegistryParameter m_version;
	private RegistryParameter m_javaHome;
	private RegistryParameter m_weblogicServer;
	private RegistryParameter m_websphereServer;
	private RegistryParameterBoolean m_weblogicStartedByNode;

	public ComponentInstallationTypeJ2eeCollector()
	{
		super(RegisteredProductJ2ee.PRODUCT_CODE, RegisteredProductJ2ee.INSTALLATION_COLLECTOR);
	}

	/**
	 * Accepts every server; no property of the server is checked.
	 */
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		return true;
	}

	/**
	 * Each binding pairs a setup parameter name with a registry key made by appending a suffix to
	 * the instance registry path; no separator is added here.
	 */
	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
	{
	    SetupProcessTierJ2ee j2eeProcess = (SetupProcessTierJ2ee)setupProcess;
		
	    String registryPath = j2eeProcess.getInstanceRegistryPath();
		m_type = new RegistryParameter("j2ee-type", registryPath + TYPE);
		m_version = new RegistryParameter("j2ee-version", registryPath + "app_server_version");

		m_javaHome = new RegistryParameter("j2ee-java-home", registryPath + "java_home");
		m_weblogicServer = new RegistryParameter("j2ee-weblogic-server", registryPath + "weblogic_server");
		m_websphereServer = new RegistryParameter("j2ee-websphere-server", registryPath + "websphere_server");
		m_weblogicStartedByNode = new RegistryParameterBoolean("j2ee-weblogic-started-by-node-manager", registryPath + "weblogic_started_by_node");
	}

	/**
	 * Moves the six settings in one direction: true writes setup parameters to the registry, false
	 * loads the registry into the parameters. The bindings are rebuilt first so the keys match
	 * this process's instance.
	 */
	private void copy(SetupProcess setupProcess, boolean isFromParametersToRegistry) throws PssInternalException
	{
		initRegistryParameters(setupProcess);

		if (isFromParametersToRegistry)
		{
			// Only when writing, a missing server-name parameter is set to an empty string, so
			// both server keys are written even when the setup did not supply them.
			if (setupProcess.getParameters().getParameter("j2ee-weblogic-server", false) == null)
			{
				setupProcess.getParameters().setParameter("j2ee-weblogic-server", "");
			}
			if (setupProcess.getParameters().getParameter("j2ee-websphere-server", false) == null)
			{
				setupProcess.getParameters().setParameter("j2ee-websphere-server", "");
			}
		}

		m_weblogicServer.copy(setupProcess, isFromParametersToRegistry);
		m_websphereServer.copy(setupProcess, isFromParametersToRegistry);
		m_weblogicStartedByNode.copy(setupProcess, isFromParametersToRegistry);
		m_javaHome.copy(setupProcess, isFromParametersToRegistry);

		m_type.copy(setupProcess, isFromParametersToRegistry);
		m_version.copy(setupProcess, isFromParametersToRegistry);
	}

	/**
	 * Fills the setup parameters from the instance's registry values.
	 */
	public void registryLoad(SetupProcess setupProcess) throws PssInternalException
	{
		copy(setupProcess, false);
	}

	/**
	 * Nothing is written per server; registry entries are written per instance.
	 */
	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
	}

	public void registryAddPerInstance(SetupProcess setupProcess, DbServer server, DbInstance dbInstance) throws PssInternalException
	{
	    SetupProcessTierJ2ee j2eeProcess = (SetupProcessTierJ2ee)setupProcess;
	    // Must run before addClusterRegistry, because its copy call sets m_type and m_version,
	    // which the cluster step reads.
	    addInstanceRegistry(j2eeProcess);
	    addClusterRegistry(j2eeProcess, dbInstance);
	}

	/**
	 * For a cluster named c1 this returns /registry/clusters/j2ee/c1/; the trailing slash lets
	 * callers append subfolder names directly.
	 */
	public static String getClusterFolder(DbInstance dbInstance) throws PssInternalException
	{
	    String clusterFolder = "/registry/clusters/" + CLUSTERS_REGISTRY + "/" + dbInstance.getCluster().getName() + "/"; 
	    return clusterFolder;
	}

	private void addClusterRegistry(SetupProcessTierJ2ee process, DbInstance dbInstance) throws PssInternalException
	{
	    //return if cluster is already deployed
	    if (!isClusterUpdateRequired(process, dbInstance))
	    {
	        return;
	    }
	    
	    // Each defaults file goes into its own subfolder of the cluster folder, such as collector
	    // or measurements.
	    String clusterFolder = getClusterFolder(dbInstance);
	    handleDefaultFile(clusterFolder, "collector", process);
	    handleDefaultFile(clusterFolder, "Custom", process);
	    handleDefaultFile(clusterFolder, "InstrumenterConfigList", process);
	    handleMeasurementsDefaultFile(clusterFolder, process);
	    
        // With type Other the value becomes the literal undefined (version undefined), whatever
        // the version is; otherwise it is the type and version joined by a space and passed
        // through EnhancedString.upper.
        String vendorAndVersion = EnhancedString.upper(m_type.getValue() + " " + m_version.getValue());
        if (m_type.getValue().equals("Other"))
        {
            vendorAndVersion = "undefined (version undefined)";
        }
        
        String fullPath = clusterFolder + "collector/agent-config/vendor";
        RegistryWrapper.setValue(fullPath, vendorAndVersion, process);
        // The vendor value is synced to the process's proxy right after it is set.
        QuickRegistryFileSync.syncFileToProxyByPath(fullPath, process.getProxy().getId(), false);

        // Last step: stores the cluster's template using the current setup parameters.
        ClusterTemplateRegistry tr = new ClusterTemplateRegistry(dbInstance.getCluster());
        tr.save(process.getParameters());
	}

    /**
     * True only in install mode for a cluster's first instance; any other mode, or
     * cluster-another-instance set to true (it defaults to false), means the cluster files already
     * exist.
     */
    private boolean isClusterUpdateRequired(SetupProcessTierJ2ee process, DbInstance dbInstance) throws PssInternalException
    {
        Parameters parameters = process.getParameters();
        if (!FactorySetupMode.INSTALL.equals(parameters.getParameterValue("setup-mode", true)))
        {
            //not install mode cluster already deployed
            return false;
        }
        
       if (parameters.getParameterValueAsBooleanWithDefault("cluster-another-instance", false))
       {
           //another instance in cluster cluster already deployed
           return false;
       }

       return true;
    }

    /**
     * Creates the instance folder, stores the instance name as jvm_id and Low as the
     * instrumentation level, then writes the setup parameters through copy before syncing the
     * folder to the proxy.
     */
    private void addInstanceRegistry(SetupProcessTierJ2ee process) throws PssInternalException
	{
	    String path = process.getInstanceRegistryPath();

		RegistryWrapper.createDir(path, process);
		RegistryWrapper.setValue(path + "/jvm_id", process.getInstanceName(), process);
		RegistryWrapper.setValue(path + "/instrumentation_level", "Low", process);

		copy(process, true);
		// The sync comes after copy so the synced folder includes the copied settings.
		QuickRegistryFileSync.syncFileToProxyByPath(path, process.getProxy().getId(), false);
	}

    /**
     * Chooses a measurements file by server type and version and falls back to the generic
     * j2ee/measurements.xml when no specific file exists.
     */
    private void handleMeasurementsDefaultFile(String clusterFolder, SetupProcess installProcess) throws PssInternalException
    {
        String fullPath = clusterFolder + "measurements";
        RegistryWrapper.createDir(fullPath, installProcess);

        String serverType = m_type.getValue();
        String serverVersion = m_version.getValue();
        serverVersion = new EnhancedString(serverVersion).replaceAll("(Portal)", "");
        // For example, type T and version 9 give j2ee/metrics/T/9/measurements.xml, which is
        // looked up as a file under RegistryDefaultFile.DEFAULTS_FOLDER.
        String path = "j2ee/metrics/" + serverType + "/" + serverVersion + "/measurements.xml";
        String fileName = RegistryDefaultFile.DEFAULTS_FOLDER + path;
        // A missing specific file is logged at trace level and the generic defaults are used
        // instead, so an unlisted version still gets a measurements file.
        if (new File(fileName).exists())
        {
            new RegistryDefaultFile(path).setToRegistry(fullPath, installProcess.getProxy());
        }
        else
        {
            SetupLogger.trace("specific defaults file (" + fileName + ") not found, using standard defaults");
            new RegistryDefaultFile("j2ee/measurements.xml").setToRegistry(fullPath, installProcess.getProxy());
        }
    }

    /**
     * Copies the defaults file j2ee/<fileName>.xml into a subfolder of the cluster folder with the
     * same name.
     */
    private void handleDefaultFile(String clusterFolder, String fileName, SetupProcess installProcess) throws PssInternalException
    {
        String fullPath = clusterFolder + fileName;
        RegistryWrapper.createDir(fullPath, installProcess);

        new RegistryDefaultFile("j2ee/" + fileName + ".xml").setToRegistry(fullPath, installProcess.getProxy());
    }

    /**
     * Nothing is removed per server; cleanup happens per instance.
     */
    public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException
    {
   }

    public void registryRemovePerInstance(SetupProcess setupProcess, DbServer server, DbInstance dbInstance) throws PssInternalException
	{
	    SetupProcessTierJ2ee j2eeProcess = (SetupProcessTierJ2ee)setupProcess;

	    RegistryWrapper.delete(j2eeProcess.getInstanceRegistryPath(), j2eeProcess);
        // The cluster folder's files are deleted only when this is the cluster's last instance, so
        // the remaining instances keep the shared cluster settings.
        if ((new SetupProcessTierWithCluster(j2eeProcess)).isLastInstance())
        {
            RegistryWrapper.deleteFolderFiles(getClusterFolder(dbInstance), j2eeProcess);
        }
	}

	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierJ2eeCollector();
	}

	/**
	 * Returns a new list on each call holding, in this order, the collector installer, the
	 * instance installer and agent control.
	 */
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		Installers installers = new Installers();

		InstallerJ2eeCollector installerJ2eeCollector = new InstallerJ2eeCollector(setupProcess, componentInstallation);
		installers.addInstaller(installerJ2eeCollector);

		InstallerInstanceJ2ee installerInstanceJ2ee = new InstallerInstanceJ2ee(setupProcess);
		installers.addInstaller(installerInstanceJ2ee);

		AgentControl agentControl = new AgentControl(setupProcess, componentInstallation);
		installers.addInstaller(agentControl);

		return installers;
	}
}
