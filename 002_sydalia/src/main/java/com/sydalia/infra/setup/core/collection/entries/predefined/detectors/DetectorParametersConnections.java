package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Connects the fields that a detection returns to the setup parameters they fill: each detected
 * row becomes a row of parameter values, and the parameters' current values make the selected
 * row. A complex connection names a complex parameter whose sub-parameters are the rows. The
 * filter, when set, is the flat path under which the detected rows lie.
 */
public class DetectorParametersConnections
{
	/** detected field name to parameter name, in the order added */
	private LinkedHashMap<String, String> m_connections = new LinkedHashMap<String, String>();
	/**
	 * When set, updateRowsetByParameters reads only this complex parameter and ignores the plain
	 * connections.
	 */
	private String m_complexParameter = null;
	private String m_filter = null;

	public void addConnection(String detectedName, String parameterName)
	{
		// Adding a detected name again replaces its parameter, and the connection keeps its first
		// position in the order.
		m_connections.put(detectedName, parameterName);
	}

	/**
	 * A detected field that fills the parameter of the same name.
	 */
	public void addImmediateConnection(String name)
	{
		addConnection(name, name);
	}

	public void addComplexConnection(String parameterName)
	{
		m_complexParameter = parameterName;
	}

	public void setFilter(String filter)
	{
		m_filter = filter;
	}

	public String getFilter()
	{
		return m_filter;
	}

	/**
	 * Fills a row with the parameter values of one detected element, read from its children (or,
	 * where it has no such child, its attributes) named after the detected fields.
	 */
	public void updateRowByDetectResult(Element row, Element detected)
	{
		for (Map.Entry<String, String> connection : m_connections.entrySet())
		{
			// A child takes precedence over an attribute of the same name. A child with empty text
			// gives "" rather than null, so the attribute is not read in that case.
			String value = detected.getChildText(connection.getKey());
			if (value == null)
			{
				value = detected.getAttributeValue(connection.getKey());
			}
			// A field found neither as a child nor as an attribute is skipped, so the row may hold
			// fewer elements than there are connections, or none at all.
			if (value != null)
			{
				row.addContent(new Element(connection.getValue()).setText(value));
			}
		}
	}

	/**
	 * Fills the rowset with the current values of the connected parameters: the rows of the
	 * complex parameter, or one row of the plain parameters.
	 *
	 * @return false when the parameters hold no value to fill it with
	 */
	public boolean updateRowsetByParameters(Element rowset, Parameters parameters) throws PssInternalException
	{
		if (m_complexParameter != null)
		{
			Parameter parameter = parameters.getParameter(m_complexParameter, false);
			if (parameter == null)
			{
				return false;
			}
			ComplexParameter complex = new ComplexParameter(m_complexParameter, parameter.getValue());
			if (complex.isEmpty())
			{
				return false;
			}
			// removeContent detaches the children from the UI element. JDOM will not add content
			// that still has a parent.
			rowset.addContent(complex.toUiXmlFormat().removeContent());
			return true;
		}

		Element row = new Element("row");
		boolean filled = false;
		for (String parameterName : m_connections.values())
		{
			String value = parameters.getParameterValue(parameterName, false);
			if (value != null)
			{
				row.addContent(new Element(parameterName).setText(value));
				filled = true;
			}
		}
		// The row is added only when at least one parameter had a value, so the rowset never gets
		// an empty row.
		if (filled)
		{
			rowset.addContent(row);
		}
		return filled;
	}

	/**
	 * Renames the detected attributes of a sub-parameter to the parameter names they fill.
	 */
	public void updateSubParameter(ComplexSubParameter subParameter)
	{
		for (Map.Entry<String, String> connection : m_connections.entrySet())
		{
			// A connection to the same name has nothing to rename.
			if (connection.getKey().equals(connection.getValue()))
			{
				continue;
			}
			// Renames run in the order the connections were added. A later connection whose
			// detected name is an earlier one's parameter name renames that result again. A
			// sub-parameter without the detected attribute is left unchanged.
			ComplexParameterAttribute attribute = subParameter.removeAttribute(connection.getKey());
			if (attribute != null)
			{
				subParameter.addAttribute(new ComplexParameterAttribute(connection.getValue(), attribute.getValue()));
			}
		}
	}
}
