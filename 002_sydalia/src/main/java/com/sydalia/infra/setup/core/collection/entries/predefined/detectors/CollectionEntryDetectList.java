/*
 * Detector whose rows come from a list of strings, with one row per value holding a single field
 * named by the required field. When isDefaultMustBeFromList returns true, handleDefaults drops a
 * default value the list does not contain. Both the list and that rule are off unless overridden.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

import org.jdom.Element;

public abstract class CollectionEntryDetectList extends CollectionEntryDetectRowset
{
	protected boolean isDefaultMustBeFromList()
	{
		//TODO if oracle is change - oracles in the list changes default may not be in list
		return false;
	}
	
	/**
	 * Returning null means the list detected nothing and getRowset returns null; an empty list
	 * instead gives an empty rowset.
	 */
	protected List<String> getList() throws PssInternalException
	{
		return null;
	}
	
	public CollectionEntryDetectList(SetupProcess setup) throws PssInternalException 
	{
		super(setup);
	}
	
	@Override
	protected final DetectorParametersConnections getConnections() throws PssInternalException
	{
		DetectorParametersConnections connections = new DetectorParametersConnections();
		connections.addImmediateConnection(getRequiredField());
		return connections;
	}
	
	@Override
	protected Element getRowset() throws PssInternalException
	{
		Element rowset = new Element("rowset");
		
		List<String> list = getList();
		if(list == null)
			return null;//not detected by list
		
		// Example: list [a, b] with required field x gives two rows, row/x=a and row/x=b.
		for(String value : list)
		{
			Element row = new Element("row");
			Element field = new Element(getRequiredField());
			field.setText(value);
			row.addContent(field);
			rowset.addContent(row);
		}
		
		return rowset;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		if(!isDefaultMustBeFromList())
			return;
		
		// getList is called here and again in getRowset, so a list that changes between the calls
		// can keep a default that is not among the shown rows.
		List<String> list = getList();
		if(list == null)
			return;
		
		String value = getDefaults().getParameterValue(getRequiredField());
		if(value == null)
			return;
		
		if(list.contains(value))
			return;
		
		getDefaults().removeDefaultValue(getRequiredField());
	}
}
