/*
 * Supplies the ASM home directory entry, active only when emc-asm-enabled is true, with an absent
 * value counting as false. The suggested value comes from the ASM instance entry: the chosen
 * emc-asm-instance name is looked up in that entry's detection map, and the home of the matching
 * record is returned. Any missing link yields null, so no value is suggested: ASM off, no instance
 * chosen, or an instance that was not detected.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Asm home (collection entry).
 * depends on asm and instance.<br>
 * if not asm - disabled.<br>
 * if has instance and asm enabled - get from detected.
 */
public class EntryStorageEmcAsmHome extends CollectionEntryDetectOneField
{
	public EntryStorageEmcAsmHome(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	private boolean isAsm() throws PssInternalException
	{
		return (getParameters().getParameterValueAsBooleanWithDefault("emc-asm-enabled", false));
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		if (!isAsm())
		{
			return false;
		}
		
		return true;
	}
		
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;		
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "emc-asm-home";
	}
	
	@Override
	protected String getValue() throws PssInternalException
	{
		if (!isAsm())
		{
			return null;
		}
		
		// look for the detector.
		String name = getParameters().getParameterValue("emc-asm-instance", false);
		if (name == null)
		{
			return null;
		}
		// The instance entry is found by class in the shared entry collection. Its map is filled
		// only when its detection script results have been handled.
		CollectionEntries entries = getEntries();
		EntryStorageEmcAsmInstance detector = (EntryStorageEmcAsmInstance) entries.getFirstEntryByClass(
				EntryStorageEmcAsmInstance.class);
		DetectedOracleData detectedData = detector.getDetected(name);
		if (detectedData == null)
		{
			return null;
		}
		
		String home = detectedData.getHome();
		return home;
	}

}
