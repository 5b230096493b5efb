/*
 * Checks the user's web-ports rows at SYNTAX priority. Cluster installs skip the check entirely,
 * matching EntryWebPorts, which leaves ports empty for clusters. Otherwise web-ports must be
 * non-empty, and each row's ip must be either the literal ALL or pass IpUtil.validateIp.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <code>EntryWebPortsValidate</code>.
 * <br><b>The class will validate the web ports</b>
 */
public class EntryWebPortsValidate extends CollectionEntryNoResponse
{
	/**
	 * Class constructor.
	 * @param setupProcess - the process
	 * @exception PssInternalException - on low-level error
	 */
	public EntryWebPortsValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);		
		// Both scopes are read by execute.
		addScope("web-ports");
        addScope("is-cluster");
	}

	@Override
	protected void execute() throws PssInternalException
	{
        if (getParameters().getParameterValueAsBoolean("is-cluster", true))
        {
            // ports are not validated for cluster
            return;
        }
		
		// Emptiness is checked first, so an empty parameter fails here instead of reaching the
		// loop.
		getParameters().validateNotEmpty("web-ports");
		ComplexParameter ports = getParameters().getParameterVerifyComplex("web-ports", true);
		for (ComplexSubParameter port : ports.getSubParameters())
		{
			String ip = port.getAttributeValue("ip", true);
			// ALL is the wildcard value also written in EntryWebPorts' fixed row. The comparison
			// is case-sensitive, so "all" goes on to IP validation. Only ip is checked; port, ssl
			// and host-header values are not checked here.
			if (ip.equals( "ALL" ))
			{
				continue;
			}
			
			IpUtil.validateIp(ip);
		}
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;		
	}		
	
	
}
