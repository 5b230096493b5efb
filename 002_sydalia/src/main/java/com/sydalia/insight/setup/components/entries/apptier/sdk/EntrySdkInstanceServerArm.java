/*
 * For ARM technology, copies the collector server name into "instance-server-machine-name" and
 * forces defaults. The mandatory check uses the SDK technology given to the constructor.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySdkInstanceServerArm extends CollectionEntryNoResponse
{

	private TechnologyCodeSdk m_sdkTechnologyCode;
	
	public EntrySdkInstanceServerArm(SetupProcess setupProcess, TechnologyCode technology) throws PssInternalException
	{
		super(setupProcess);
		m_sdkTechnologyCode = (TechnologyCodeSdk) technology;
		addScope("collector-server-machine-name");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// The value is read with false as the second argument and then tested for null. When no
		// collector server is set, the instance server is left unchanged.
		String serverName = getParameters().getParameterValue("collector-server-machine-name", false);

		if (serverName != null)
		{
			setParameterAndForceDefaults("instance-server-machine-name", serverName);	
		}	
	}
	
	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return m_sdkTechnologyCode.isArmTechnology();
	}
	
}
