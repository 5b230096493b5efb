/*
 * Oracle variant of the server lookup for the registered Siebel product type. It runs and is
 * mandatory only when the proxy configuration reports an Oracle environment.
 */
package com.sydalia.oracle.setup.components.entries.apptier.siebel;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class EntryOracleSiebelGetServers extends EntryGetServers
{
    public EntryOracleSiebelGetServers(SetupProcess setup) throws PssInternalException
    {
        // The Siebel product type is what selects which servers the base lookup gathers.
        super(setup, RegisteredProductOracle.TYPE_SIEBEL);
        addScope("detected-proxy-id");
    }
	
	// Skipped outside an Oracle environment
	public Element invoke() throws PssInternalException
	{
		// A null return is how the entry is skipped.
		ProxyConfiguration proxyConfig = new ProxyConfiguration(getSetupProcess().getProxy());
		if (!proxyConfig.isOracleEnvironment())
		    return null;

		return super.invoke();
	}
	
	// Mandatory only in an Oracle environment
	protected boolean isMandatory() throws PssInternalException
	{
	    // False whenever the base says false; the environment check only narrows the result
	    // further.
	    if(! super.isMandatory())
	        return false;
	    
		ProxyConfiguration proxyConfig = new ProxyConfiguration(getSetupProcess().getProxy());
		return proxyConfig.isOracleEnvironment();
    }	
}
