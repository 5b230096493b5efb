/*
 * Script-based XML detector that fixes the filter to the instances under each server and reports
 * results under the instance-name field; subclasses still supply the script and the connections.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class CollectionEntryDetectAutoDiscoveryScript extends CollectionEntryDetectXml
{
	public CollectionEntryDetectAutoDiscoveryScript(SetupProcess setup) throws PssInternalException 
	{
		super(setup);
	}
	
	protected final String getXmlFilter()
	{
		return "servers\\server\\instances";
	}
	
	protected String getRequiredField() throws PssInternalException
	{
		return "instance-name";
	}
}
