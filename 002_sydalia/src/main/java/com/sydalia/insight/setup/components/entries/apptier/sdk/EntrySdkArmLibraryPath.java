/*
 * Declares "sdk-library-path" as a single detected field that is mandatory only when the SDK
 * technology given to the constructor is an ARM technology.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySdkArmLibraryPath extends CollectionEntryDetectOneField
{
	private TechnologyCodeSdk m_sdkTechnologyCode;
	
	public EntrySdkArmLibraryPath(SetupProcess setupProcess, TechnologyCode technology) throws PssInternalException
	{
		super(setupProcess);
		// The constructor takes the general TechnologyCode type, but this cast requires a
		// TechnologyCodeSdk; any other subtype throws ClassCastException at construction.
		m_sdkTechnologyCode = (TechnologyCodeSdk) technology;
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sdk-library-path";
	}
	
	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return m_sdkTechnologyCode.isArmTechnology();
	}
}
