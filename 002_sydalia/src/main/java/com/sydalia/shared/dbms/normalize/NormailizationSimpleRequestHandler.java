package com.sydalia.shared.dbms.normalize;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * Registers CommunicationAddNormalizationsValues as the handler for the
 * "pw-add-normalizations-values" request type.
 */
public class NormailizationSimpleRequestHandler extends Handler
{

	public NormailizationSimpleRequestHandler() throws PssInternalException
	{
	}

	private static Class communicationAddValuesClass = null;

	/**
	 * For each request type (e.g, filter) put a pair:
	 * <myUX request type>, <specific handling request class>
	 * For example:
	 * 	 addRequestType(  FILTER , Filter.class  );
	 * @throws PssInternalException
	 */
	protected void fillRequestsTable () throws PssInternalException
	{
		// The class object is resolved once and kept in a static field; later calls reuse it.
		Class valuesClass = communicationAddValuesClass;
		if (valuesClass == null)
		{
			// Takes the component type of an empty array, which is the
			// CommunicationAddNormalizationsValues class itself.
			valuesClass = (new CommunicationAddNormalizationsValues[0]).getClass().getComponentType();
			communicationAddValuesClass = valuesClass;
		}
		
		this.addRequestType( "pw-add-normalizations-values" , valuesClass );
	}
}
