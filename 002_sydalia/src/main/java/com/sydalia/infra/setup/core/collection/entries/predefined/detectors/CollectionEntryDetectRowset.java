/*
 * Base for detectors that produce a plain rowset: the final getDetectedSection hands the
 * subclass's rowset and connections to UiResponseFormatter to build the detected section.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public abstract class CollectionEntryDetectRowset extends CollectionEntryDetect
{
	public CollectionEntryDetectRowset(SetupProcess collection) throws PssInternalException 
	{
		super(collection);
	}

	/**
	 * May return null when nothing is detected, as several subclasses here do.
	 */
	protected abstract Element getRowset() throws PssInternalException;
	
	@Override
	protected final Element getDetectedSection() throws PssInternalException
	{
		return UiResponseFormatter.getDetectedResponse(getRowset(), getConnections());
	}	
}
