package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An entry collecting the server name on which an OA instance is installed.
 * 
 * When insight is installed, the user must select among servers that are valid for OA.
 */
public class EntryOaInstanceServer extends EntryGetServers {

	/**
	 * Creates the entry
	 * 
	 * @param process the setup process
	 * @throws PssInternalException on error 
	 */
	public EntryOaInstanceServer(SetupProcess process) throws PssInternalException {
		// The OA type passed here is what the base class filters servers by, and super.isValid
		// applies that check in isValid below.
		super(process, RegisteredProductInsight.TYPE_OA);
		
		// the proxy the servers are listed from
		addScope("detected-proxy-id");
		
		// whether we wish to install insight is obviously a relevant info here
		addScope("install-insight");

		// whether we wish to install network is obviously a relevant info here
		addScope("install-network");		
	}

	/**
	 * Returns the name of the field to get the defaults based on
	 */
	protected String getRequiredField() throws PssInternalException { 
		return "instance-server-machine-name";
	}	

	
	/**
	 * Returns whether only servers that have BA
	 * must be used as options for OA server
	 * 
	 * Note that if oa (addon) is not installed, we do not bother about this
	 * parameter which will not be used anyway
	 */
	protected boolean getOnlyWithBa() throws PssInternalException { 
		// The restriction to servers with a BA follows the same flag that isValid uses, so the
		// option list and the validation agree.
		return isAddOnSelected();
	}

	
	// Check if the AddOn is selected
	private boolean isAddOnSelected() throws PssInternalException {
		// A missing "install-insight" value is read as true, so the stricter server rules apply by
		// default.
		boolean installInsight = getParameters().getParameterValueAsBoolean("install-insight", true);
		return installInsight;
	}
	
	/**
	 * Is a server valid for the instance?
	 */
	protected boolean isValid(DbServer dbServer) throws PssInternalException { 
		// everything is valid if we don't install the addon
		if (!isAddOnSelected())  {
			return true;
		}
		
		// otherwise, we must have a BA instance on the server ...
		// otherwise, it is invalid ...
		if (!super.isValid(dbServer)) {
			// A server that fails the base check is rejected before the network and J2EE rules are
			// considered.
			return false;
		}
		
		// we are here if server has a BA already. We'll accept it if:
		// 1. Network is installed on UNIX platform
		boolean installNetwork = getParameters().getParameterValueAsBoolean("install-network", true);
		// Like "install-insight", a missing "install-network" value is read as true.
		if (installNetwork && FactoryOsFlavor.UNIX.equals(dbServer.getOsFlavor())) {
			return true;
		}
		
		// 2. Network is not installed and there is a J2EE instance on the server
		if (!installNetwork && containsJ2eeInstance(dbServer)) 	{
			return true;
		}
		
		// it is not valid in other cases ...
		return false;
	}
	

	/**
	 * Check if there is J2EE server 
	 */
	private boolean containsJ2eeInstance(DbServer dbServer) throws PssInternalException {
		
		// get the instances 
		DbInstances instances = dbServer.getInstances(false);
		// Only the J2EE instances are kept from the server's instances, so any other instance type
		// does not count.
		instances = RegisteredProductJ2ee.filterInstances(instances, false);
		if (instances.size() > 0)  {
			return true;
		}

		// apparently no J2EE 
		return false;
	}

	
	/**
	 * Handles the defaults
	 */
	protected void handleDefaults() throws PssInternalException {
		// insight is not installed, the defaults are kept as they are
		boolean installInsight = getParameters().getParameterValueAsBoolean("install-insight", true);
		if (!installInsight)  {
			return;
		}
	
		// we do install insight. Verify that we didnt get default where not applicable
		String serverName = getDefaults().getParameterValue(getRequiredField());		
		// Without a default server name there is nothing to check, so the defaults are left as
		// they are.
		if (serverName == null)  {
			return;
		}
		
		// we have a 'fresh' (default based) server name.
		// we install insight. check if the server complies with what we expect
		DbProxy dbProxy = getSetupProcess().getProxy();
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, false);
		// A default naming a server that cannot be loaded, or that no longer passes isValid, falls
		// through and is removed.
		if (dbServer != null && isValid(dbServer)) {
			return;
		}
		
		// we don't think the 'old' entry was valid ...
		// so we have to delete the defaults
		removeDefaultsAndParameter(getRequiredField());
	}
}
