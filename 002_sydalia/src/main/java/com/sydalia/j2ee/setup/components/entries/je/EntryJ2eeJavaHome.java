package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Detects the Java home of the application server as a single field.
 */
public class EntryJ2eeJavaHome extends CollectionEntryDetectOneField
{
	/**
	 * construcor
	 * 
	 * @param setupProcess
	 */
	public EntryJ2eeJavaHome(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	/**
	 * @return the name of the field we want to get
	 */
	protected String getRequiredField() throws PssInternalException
	{
		return "j2ee-java-home";
	}
	/**
	 * handle defaults.
	 */
	protected void handleDefaults() throws PssInternalException
	{
		// default the java home to an empty value
		getDefaults().setDefaultValue(getRequiredField(), "");
	}
}
