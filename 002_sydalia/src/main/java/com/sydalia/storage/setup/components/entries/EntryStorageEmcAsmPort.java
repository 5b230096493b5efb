/*
 * Offers the ASM port as a choice list, active only when emc-asm-enabled is true. The list comes
 * from the detected ASM instance record matching the chosen emc-asm-instance, looked up through
 * the instance entry. The first port in that list becomes the default.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

/**
 * Asm port (collection entry).
 * enabled only in asm.
 * ports are taken from the detected asm instance.
 */
public class EntryStorageEmcAsmPort extends CollectionEntryDetectList
{
	public EntryStorageEmcAsmPort(SetupProcess setupProcess) throws PssInternalException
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
		return "emc-asm-port";
	}
	
	/**
	 * Returns null when ASM is off, no instance is chosen, or the chosen name is not among the
	 * detected instances. In that case handleDefaults sets nothing and getList returns null.
	 */
	private LinkedList<String> getPorts() throws PssInternalException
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
		CollectionEntries entries = getEntries();
		EntryStorageEmcAsmInstance detector = (EntryStorageEmcAsmInstance) entries.getFirstEntryByClass(
				EntryStorageEmcAsmInstance.class);
		DetectedOracleData detectedData = detector.getDetected(name);
		if (detectedData == null)
		{
			return null;
		}
		
		LinkedList<String> ports = detectedData.getPorts();
		return ports;
	}
	
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		LinkedList<String> ports = getPorts();
		// Null and empty lists are both skipped, so getFirst is never called on an empty list,
		// where it would throw. For ports [1521, 1522] the default becomes 1521.
		if (ports == null || ports.size() == 0)
		{
			return;
		}
		
		getDefaults().setDefaultValue(getRequiredField(), ports.getFirst());
	}
	
	@Override
	protected List<String> getList() throws PssInternalException
	{
		return getPorts();
	}
}
