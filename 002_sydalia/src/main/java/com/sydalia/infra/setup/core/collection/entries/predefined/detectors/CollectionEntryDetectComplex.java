/*
 * Detector that builds its rows from a complex parameter: the parameter's UI XML content is moved
 * into a new rowset. Its connections join the required field as a complex connection and each
 * listed field name as an immediate connection. Because cleaning is turned on, rows already
 * selected through defaults are removed from the detected list.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**build response from rowset*/
public abstract class CollectionEntryDetectComplex extends CollectionEntryDetectRowset
{
	protected abstract String[] getComplexParameterFieldsNames() throws PssInternalException;
	protected abstract ComplexParameter getComplexParameter() throws PssInternalException;
	
	public CollectionEntryDetectComplex(SetupProcess collection) throws PssInternalException
	{
		super(collection);
	}

	@Override
	protected Element getRowset() throws PssInternalException
	{
		ComplexParameter parameter = getComplexParameter();
		if(parameter == null)
			return null;
		
		// removeContent detaches the children from the UI XML element, so JDOM lets them be added
		// to the new rowset without a parent conflict.
		return new Element("rowset").addContent(parameter.toUiXmlFormat().removeContent());
	}
	
	@Override
	protected DetectorParametersConnections getConnections() throws PssInternalException
	{
		DetectorParametersConnections connections = new DetectorParametersConnections();
		connections.addComplexConnection(getRequiredField());
		
		for(String name : getComplexParameterFieldsNames())
			connections.addImmediateConnection(name);
		
		return connections;
	}
	
	protected boolean isCleanDetectedByDefaultsRequired() throws PssInternalException
	{
		return true;
	}
}
