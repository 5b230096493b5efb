/*
 * Sets the application name for the other tier when its protocol is Citrix. The
 * "other-protocol-type" parameter is compared, ignoring case, with the code of a Citrix protocol
 * type. On a match, "application-name" is set to the CTX code and defaults are forced; any other
 * protocol leaves the parameter unchanged.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.insight.setup.components.types.protocoltype.OtherProtocolTypeCitrix;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherUpdateAppTier extends CollectionEntryNoResponse
{
	public EntryOtherUpdateAppTier(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("other-protocol-type");
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		// The cast requires this entry to run inside a SetupProcessTierOther; any other process
		// type throws ClassCastException.
		SetupProcessTierOther process = (SetupProcessTierOther) getSetupProcess();
		
		String protocolType = process.getParameters().getParameterValue("other-protocol-type", true);
		
		if (protocolType.equalsIgnoreCase(new OtherProtocolTypeCitrix().getCode()))
		{
			// A new Parameter is built each time and passed to setParameterAndForceDefaults, so a
			// value the user entered earlier is replaced by CTX.
			Parameter parameter = new Parameter("application-name",ApplicationCode.CTX);
			setParameterAndForceDefaults(parameter);
		}
	}

}
