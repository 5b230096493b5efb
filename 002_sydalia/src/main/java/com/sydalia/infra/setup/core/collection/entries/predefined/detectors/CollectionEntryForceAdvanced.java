package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**force advanced mode - takes it from somewhere else like optional extended-configuration levels 
 * it returns empty as response since no need to show it*/
public abstract class CollectionEntryForceAdvanced extends CollectionEntryDetectOneField
{
	/** advanced mode will be enforced and send to ui in a text field that must not be changed*/
	protected abstract String getForceAdvancedText() throws PssInternalException;
	
	/** show force advanced to the user*/
	protected abstract boolean isForceAdvancedRequired() throws PssInternalException;
	
	public CollectionEntryForceAdvanced(SetupProcess collection) throws PssInternalException
	{
		super(collection);
	}
	
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "force-advanced";
	}
	
	/**
	 * Final null, so no detected row is produced; the response only carries the default.
	 */
	@Override
	protected final String getValue() throws PssInternalException
	{
		return null;
	}
	
	@Override
	protected final void handleDefaults() throws PssInternalException
	{
		// An empty string is still stored, so the field always has a default even when advanced
		// mode is not forced.
		String value = "";
		if(isForceAdvancedRequired())
			value = getForceAdvancedText();
		getDefaults().setDefaultValue(getRequiredField(), value);
	}
}
