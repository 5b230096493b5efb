/*
 * Script detector whose connections come from the subclass and then get the subclass's XML filter
 * set on them; the final getConnections keeps both steps together.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class CollectionEntryDetectXml extends CollectionEntryDetectScript
{
	public CollectionEntryDetectXml(SetupProcess collection) throws PssInternalException
	{
		super(collection);
	}

	protected abstract String getXmlFilter();
	
	protected abstract DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException;
	
	@Override
	protected final DetectorParametersConnections getConnections() throws PssInternalException
	{
		// setFilter changes the object the subclass returned, so a shared instance keeps this
		// filter afterwards.
		DetectorParametersConnections connections = getXmlDetectorConnections();
		connections.setFilter(getXmlFilter());
		return connections;
	}
}
