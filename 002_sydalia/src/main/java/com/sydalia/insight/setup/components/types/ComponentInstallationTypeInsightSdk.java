/*
 * Describes an SDK-based installation type whose installation code is passed in, so one class
 * serves several SDK technologies. When a server is added, it writes the defaults for whatever
 * technology that code reports. The per-instance and removal hooks do nothing, and every server is
 * valid. Its installer chain reads the SDK technology from the installation it is given and adds
 * the plug-in, SDK and SDK-instance installers. It appends an agent-control installer only for
 * technologies that report isArmTechnology.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInsightSdk;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInsightSdkPlugIn;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceSdk;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeInsightSdk extends ComponentInstallationTypeCollector
{
    public ComponentInstallationTypeInsightSdk(InstallationCode a_sdkCode)
    {
        // Unlike the other collector types here, the installation code comes from the caller
        // rather than from a RegisteredProductInsight constant.
        super(RegisteredProductInsight.PRODUCT_CODE, a_sdkCode);
    }
    
    public void registryAddPerInstance(SetupProcess a_process, DbServer a_server, DbInstance a_instance) throws PssInternalException
    {
    }
    
    public void registryRemovePerInstance(SetupProcess a_process, DbServer a_server, DbInstance a_instance) throws PssInternalException
    {
    }

    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return new PackagesSpecifierInsightAgent();
    }
    
    public Installers getInstallers(SetupProcess a_process, ComponentInstallation a_installation) throws PssInternalException
    {
        // The technology is taken from the installation passed in, not from this object. If that
        // technology code is not a TechnologyCodeSdk, the cast throws ClassCastException before
        // any installer is built.
        TechnologyCodeSdk technologyCodeSdk = (TechnologyCodeSdk)a_installation.getComponentInstallationType().getInstallationCode().getTechnologyCode();
        
        Installers installers = new Installers();
        
        // Installers are added in a fixed order: plug-in, SDK, then SDK instance. Only the
        // instance installer receives the technology rather than the installation.
        installers.addInstaller(new InstallerInsightSdkPlugIn(a_process, a_installation));
        installers.addInstaller(new InstallerInsightSdk(a_process, a_installation));
		installers.addInstaller(new InstallerInstanceSdk(a_process, technologyCodeSdk));
        
        // ARM technologies get a fourth installer, agent control; all others stop at three.
        if(technologyCodeSdk.isArmTechnology())
        {
        	 installers.addInstaller(new AgentControl(a_process, a_installation, true));
        }
        
        return installers;
    }
    
    public boolean isServerValid(DbServer a_server) throws PssInternalException
    {
        return true;
    }

    public void registryAdd(SetupProcess a_process, DbServer a_server) throws PssInternalException
    {
        // Uses this object's own installation code, so each SDK type writes defaults for its own
        // technology, whereas the OS and Tuxedo types use fixed technology constants.
        new InsightRegistryDefaults(a_server).setTechnologyDefaults(getInstallationCode().getTechnologyCode());
    }
    
    public void registryRemove(SetupProcess a_process, DbServer a_server) throws PssInternalException
    {
    }
}
