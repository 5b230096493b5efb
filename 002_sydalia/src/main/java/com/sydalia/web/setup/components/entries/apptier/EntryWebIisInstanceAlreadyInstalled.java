/*
 * Blocks an install when the chosen IIS instance already exists on the target server. execute
 * returns early when the server operation mode allows a rerun, when web-type is not the IIS code,
 * or when no DB server with the new instance's server name is found. Otherwise it loads that
 * server's instances of the process's technology and, for each IIS-vendor instance, reads
 * real-name and iis-instance-number from the registry. A match on either value raises an
 * InfraException with error number 17647. The entry runs only in install mode, at DEPENDENCIES
 * priority, and is mandatory only for the IIS web-type.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

/**
 * <code>EntryWebIisInstanceAlreadyInstalled</code>.
 * <br><b>The class will fail when the IIS instance is already installed on the server</b>
 */
public class EntryWebIisInstanceAlreadyInstalled extends CollectionEntryNoResponse
{
    /**
     * Class constructor.
     * @param setupProcess - the process
     * @exception PssInternalException - on low-level error
     */
    public EntryWebIisInstanceAlreadyInstalled(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("web-type");
        addScope("web-iis-instance-number");
        addScope("web-real-name");
        addScope("detected-proxy-id");
    }

    @Override
    protected void execute() throws PssInternalException
    {
    	//rerun allowed - nothing to check
    	if (ServerOperationMode.produce(getParameters()).isAllowRerun())
    	{
    		return;
    	}    	
    	
    	// The cast requires a SetupProcessTierWeb process, which supplies the instance server name
    	// and technology used below.
    	SetupProcessTierWeb setupProcessAppTierWeb = (SetupProcessTierWeb)getSetupProcess();

        String webServerTypeCode = getParameters().getParameterValue("web-type", true);
        if (!WebServerTypeCode.IIS.equals(webServerTypeCode))
        {
        	return;
        }
        
        String newInstanceServerName = setupProcessAppTierWeb.getInstanceServerName();
        
        // A null result means no server is registered under this name for the proxy, so nothing
        // can collide.
        DbServer server = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), newInstanceServerName, false, true);
        if (server == null)
        {
        	return;
        }
        
        // Only instances of the same technology as the one being installed are compared.
        DbInstances instances = DbInstances.loadByServer(server, false);
        instances = instances.filterByTechnology(setupProcessAppTierWeb.getInstanceTechnology());
        
        String newRealName = getParameters().getParameterValue("web-real-name", true);
        String newInstanceNumber = getParameters().getParameterValue("web-iis-instance-number", true);
        for (DbInstance instance : instances)
        {
        	// Instances of other vendors on the same server are ignored, even if their names
        	// match.
        	if (!WebServerTypeCode.IIS.equals(instance.getVendor()))
        	{
        		continue;
        	}
        	
        	// Example: server web01 and instance inst1 give
        	// /registry/instances/www/web01/inst1/settings/general/, to which real-name and
        	// iis-instance-number are appended.
        	String registryPrefix = new StringBuffer()
        		.append("/registry/instances/www/").append(newInstanceServerName)
        		.append("/").append(instance.getName())
        		.append("/settings/general/")
        			.toString();
        	
        	String realName 		= RegistryWrapper.getValue(registryPrefix + "real-name",  getSetupProcess() );
        	String instanceNumber 	= RegistryWrapper.getValue(registryPrefix + "iis-instance-number",  getSetupProcess() );
        	
        	// Either match is enough: the same real name under a different number fails, and so
        	// does the same number under a different name. A null registry value never matches,
        	// since equals is called on the new values.
        	if (newRealName.equals(realName) || newInstanceNumber.equals(instanceNumber))
        	{
        		InfraException infraException = new InfraException(null, "already installed");
        		infraException.setErrorNumber(17647);
        		throw infraException;
        	}
        }
    }
    
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
    	// Reported at DEPENDENCIES priority, unlike the SYNTAX priority used by
    	// EntryWebPortsValidate.
    	return CollectionEntryPriority.DEPENDENCIES;
    }
    
    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException
    {
        // Any mode that is not a SetupModeInstall, including null, skips this entry.
        if (mode != null && mode instanceof SetupModeInstall)
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
    	boolean isMandatory = super.isMandatory();

    	String webServerTypeCode = getParameters().getParameterValue("web-type", true);
		// The inherited requirement still applies, and for any web-type other than the IIS code
		// the check is never mandatory.
		isMandatory = isMandatory && WebServerTypeCode.IIS.equals(webServerTypeCode);	

    	return isMandatory;
    }
}
