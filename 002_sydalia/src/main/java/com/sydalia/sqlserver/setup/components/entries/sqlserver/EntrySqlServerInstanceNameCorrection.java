package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * 	a class to convert the instance name to UPPER case
 */
public class EntrySqlServerInstanceNameCorrection extends CollectionEntryNoResponse
{

	/**
	 * Rewrites the instance name in upper case whenever it changes, so later lookups use one
	 * consistent form.
	 */
	public EntrySqlServerInstanceNameCorrection(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("instance-name");
	}

	@Override
	protected boolean runInMode( SetupMode setupMode ) throws PssInternalException
	{
		// will run in every mode
		return true;
	}

	@Override
	protected void execute( ) throws PssInternalException
	{
		// This entry is responsible for handling naming conversions.
		// instanceName is being converted to correct name in UpperCase
		
		String instanceName = getParameters().getParameterValue("instance-name",true);
		
		// do nothing if it is correct already
		if (instanceName.equals(EnhancedString.upper(instanceName)))
			return;
		
		// convert to Uppercase
		instanceName = EnhancedString.upper(instanceName);
		
		// The defaults are forced as well, so values derived from the old spelling are refreshed.
		setParameterAndForceDefaults("instance-name", instanceName);
	}

	@Override
	protected CollectionEntryPriority getPriority( ) throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS;
	}

}
