/*
 * Detector for a single value: getValue, which is null unless overridden, becomes both the default
 * of the required field and a one-row rowset holding that field. Its connections map only the
 * required field. A null value sets no default and detects nothing.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public abstract class CollectionEntryDetectOneField extends CollectionEntryDetectRowset
{
	protected String getValue() throws PssInternalException
	{
		return null;
	}
	
	public CollectionEntryDetectOneField(SetupProcess collection) throws PssInternalException 
	{
		super(collection);
	}
	
	@Override
	protected final DetectorParametersConnections getConnections() throws PssInternalException
	{
		DetectorParametersConnections connections = new DetectorParametersConnections();
		connections.addImmediateConnection(getRequiredField());
		return connections;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		String value = getValue();
		if(value != null)
			getDefaults().setDefaultValue(getRequiredField(), value);
	}
	
	@Override
	protected Element getRowset() throws PssInternalException
	{
		// Example: value "srv1" with required field "host" gives rowset/row/host with the text
		// srv1.
		String value = getValue();
		if(value == null)
			return null;
		
		Element rowset = new Element("rowset");
		Element row = new Element("row");
		Element field = new Element(getRequiredField());
		field.setText(value);
		rowset.addContent(row);
		row.addContent(field);
		return rowset;
	}
}
