/*
 * One name=value pair inside a sub-parameter, parsed from or printed as "name=value" and emitted
 * as an XML element named after the attribute with the value as text.
 */
package com.sydalia.infra.parameters.complex;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class ComplexParameterAttribute {
	private String m_name;
	private String m_value;

	public final static String ATTRIBUTE_DELIMITER = "=";

	public ComplexParameterAttribute(String name, String value) {
		m_name = name;
		m_value = value;
	}

	public ComplexParameterAttribute(String parameterAttribute) throws PssInternalException {
		int index = getAttributeDelimiterIndex(parameterAttribute);

		// Splits at the first "=", so "url=a=b" gives name "url" and value "a=b", and "=x" gives
		// an empty name.
		m_name = parameterAttribute.substring(0, index);
		m_value = parameterAttribute.substring(index + 1);
	}

	private int getAttributeDelimiterIndex(String parameterAttribute) throws PssInternalException {
		// Input with no "=" cannot be split and is rejected with an InfraException.
		int index = parameterAttribute.indexOf(ATTRIBUTE_DELIMITER);
		if (index == -1) {
			throw new InfraException(null, "invalid parameter attribute format for '" + parameterAttribute +
								"', format must be of 'attribute-name" + ATTRIBUTE_DELIMITER + "attribute-value'.");
		}

		return index;
	}

	public String getName() {
		return m_name;
	}

	public String getValue() {
		return m_value;
	}

	public String toString() {

		return m_name + ATTRIBUTE_DELIMITER + m_value;
	}

	public Element toXml() {
		Element root = new Element(m_name).setText(m_value);
		return root;
	}

	public void setValue(String attributeValue) {
		m_value = attributeValue;

	}
}
