/*
 * Validates the chosen "sdk-library-version" against the versions detected by the
 * EntrySdkArmLibraryVersion entry in the same collection, and is mandatory only for ARM
 * technology. execute finds that entry by class and passes its version list to validateCollection.
 * If the versions have not been detected yet, this call starts detection.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySdkArmLibraryVersionSyntax extends CollectionEntryNoResponse
{
	private TechnologyCodeSdk m_sdkTechnologyCode;
	/**
	 * Static, so the cached Class is shared by all instances, and it is set the first time any
	 * instance runs execute.
	 */
	private static Class armLibraryVersionClass = null;
	
	public EntrySdkArmLibraryVersionSyntax(SetupProcess setupProcess, TechnologyCode technology) throws PssInternalException
	{
		super(setupProcess);
		m_sdkTechnologyCode = (TechnologyCodeSdk) technology;
		addScope("sdk-library-version");
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		CollectionEntries entries = getEntries();
		Class entryClass;

		if (armLibraryVersionClass == null)
		{
			// The component type of an empty EntrySdkArmLibraryVersion array is the
			// EntrySdkArmLibraryVersion class itself.
			entryClass = new EntrySdkArmLibraryVersion[0].getClass().getComponentType();
			armLibraryVersionClass = entryClass;
		}
		else
		{
			entryClass = armLibraryVersionClass;
		}
			
		// This relies on an EntrySdkArmLibraryVersion being registered in the same entries
		// collection; the first one found supplies the versions.
		EntrySdkArmLibraryVersion armLibraryVersion = (EntrySdkArmLibraryVersion) entries.getFirstEntryByClass(entryClass);
		getParameters().validateCollection("sdk-library-version", true, armLibraryVersion.getVersions(), true);
	}

	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return m_sdkTechnologyCode.isArmTechnology();
	}

	
}
