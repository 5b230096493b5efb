/*
 * Sets the default for the "type" field from the detection results. If the detection entry found
 * any web instance, the default is the web code; otherwise it is the general code. The detection
 * entry is looked up by class among the process's collection entries.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDotNetDetectType extends CollectionEntryDetectOneField
{
	
	public EntryDotNetDetectType(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	/**
	 * Cached once per JVM. It is the component type of an empty EntryDotNetDetectInstances array,
	 * which equals EntryDotNetDetectInstances.class.
	 */
	private static Class cachedDetectInstancesClass;
	
	protected String getRequiredField() throws PssInternalException
	{
		return "type";
	}
	
	protected void handleDefaults() throws PssInternalException
	{
		CollectionEntries entries = getEntries();
		EntryDotNetDetectInstances instances = null;
		
		Class detectInstancesClass = cachedDetectInstancesClass;
		
		if (detectInstancesClass == null)
		{
			EntryDotNetDetectInstances[] array = new EntryDotNetDetectInstances[0];
			
			detectInstancesClass = array.getClass().getComponentType();
			
			cachedDetectInstancesClass = detectInstancesClass;
		}
		
		// An EntryDotNetDetectInstances entry must be present in the same entries, because its
		// result is dereferenced on the next line.
		instances = (EntryDotNetDetectInstances)entries.getFirstEntryByClass(detectInstancesClass);
		
		// With one web row the size is 1, so the default is web. With zero web rows the default is
		// general, even if no general rows were found either.
		if (instances.getWebDetectedInstances().getChildren().size() > 0)
		{
			getDefaults().setDefaultValue("type", DotNetInstanceType.WEB.toString());
		}
		else
		{
			getDefaults().setDefaultValue("type", DotNetInstanceType.GENERAL.toString());
		}
	}
	
}
