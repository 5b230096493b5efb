/*
 * Returns a named field of a list element by reading it from the element's Parameters object. It
 * first tries the per-element map and, when that gives nothing, asks the element itself, passing
 * the configuration given at construction.
 */
package com.sydalia.infra.parameters.list;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class ObjectWithParametersFieldGetter implements EnhancedListFieldInterface {
	// parameters looked up per list element before calling getParameters; null disables the lookup
	private HashMap<Object, Parameters> m_objectParameters = new HashMap<Object, Parameters>();
	private Object m_configuration;

	public ObjectWithParametersFieldGetter(Object configuration) {
		this.m_configuration = configuration;
	}

	// true resets the lookup map, false disables it
	public void setGetParametersOnlyOnce(boolean getOnce) {
		if (getOnce)
			m_objectParameters = new HashMap<Object, Parameters>();
		else
			m_objectParameters = null;
	}

	@Override
	public String getFieldValue(Object listElement, String fieldName) throws PssInternalException {
		Parameters parameters = null;
		if (m_objectParameters != null)
			parameters = m_objectParameters.get(listElement);
		if (parameters == null) {
			// An element with no map entry must implement InterfaceObjectWithParameters, or this
			// cast throws ClassCastException.
			InterfaceObjectWithParameters o = (InterfaceObjectWithParameters) listElement;
			parameters = o.getParameters(m_configuration);
		}
		return parameters.getParameterValue(fieldName, true);
	}
};
