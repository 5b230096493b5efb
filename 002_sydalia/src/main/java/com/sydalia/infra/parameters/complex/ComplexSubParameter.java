/*
 * Keeps one sub-parameter's attributes in a map keyed by name, so a repeated name keeps only its
 * last value. It is filled from a "name=value;name=value" string, from an element's XML attributes
 * or child elements, or one attribute at a time. It is written back out as that string, as XML or
 * as script lines. Because the map is a HashMap, attribute order in those outputs follows hash
 * order, not the order of adding.
 */
package com.sydalia.infra.parameters.complex;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Element;

public class ComplexSubParameter {

	/**
	 * getAttributesNames returns this map's live key set, so removing from it removes attributes.
	 */
	private HashMap<String, ComplexParameterAttribute> m_attributes = new HashMap<String, ComplexParameterAttribute>();

	public final static String VALUES_DELIMITER = ";";

	public ComplexSubParameter() {
	}

	public ComplexSubParameter(Element subParameter, String elementParameterAlias, boolean isChildren) {
		setAttributes(subParameter, elementParameterAlias, isChildren);
	}

	public ComplexSubParameter(String attributes) throws PssInternalException {

		// StringTokenizer drops empty tokens, so "a=1;;b=2" gives two attributes; every token must
		// contain "=" or parsing throws.
		StringTokenizer tokenizer = new StringTokenizer(attributes, VALUES_DELIMITER);
		while (tokenizer.hasMoreTokens()) {

			String parameterAttribute = tokenizer.nextToken();
			ComplexParameterAttribute attribute = new ComplexParameterAttribute(parameterAttribute);
			m_attributes.put(attribute.getName(), attribute);
		}
	}

	/**
	 * @param subParameter
	 *            child parameter element
	 */
	public ComplexSubParameter(Element subParameter, String elementParameterAlias, boolean isChildren,
			DetectorParametersConnections connections) {

		setAttributes(subParameter, elementParameterAlias, isChildren);
		if (connections != null) {
			connections.updateSubParameter(this);
		}
	}

	/**
	 * set sub parameter attributes from xml
	 */
	private void setAttributes(Element subParameter, String elementParameterAlias, boolean isChildren) {
		// With an alias, the element's structure is ignored and its whole text becomes one
		// attribute under the alias name.
		if (elementParameterAlias != null) {
			// set only one attribute from current sub element
			m_attributes.put(elementParameterAlias, new ComplexParameterAttribute(elementParameterAlias, subParameter
					.getValue()));
			return;
		}

		Iterator attributes;
		// isChildren chooses the source: child elements give name and text, otherwise XML
		// attributes give name and value.
		if (isChildren) {
			attributes = subParameter.getChildren().iterator();
		} else {
			attributes = subParameter.getAttributes().iterator();
		}
		String attributeName, attributeValue;

		while (attributes.hasNext()) {
			if (isChildren) {
				Element child = (Element) attributes.next();
				attributeName = child.getName();
				attributeValue = child.getText();
			} else {
				Attribute attribute = (Attribute) attributes.next();
				attributeName = attribute.getName();
				attributeValue = attribute.getValue();
			}
			m_attributes.put(attributeName, new ComplexParameterAttribute(attributeName, attributeValue));
		}
	}

	public void addAttribute(ComplexParameterAttribute attribute) {
		m_attributes.put(attribute.getName(), attribute);
	}

	public ComplexParameterAttribute getAttribute(String attributeName) {

		return m_attributes.get(attributeName);
	}

	public Integer getAttributeValueAsInteger(String attributeName, boolean mandatory) throws PssInternalException {
		String result = getAttributeValue(attributeName, mandatory);
		if (result == null) {
			return null;
		}

		// A non-numeric value throws NumberFormatException.
		return new Integer(result);
	}

	public String getAttributeValue(String attributeName, boolean mandatory) throws PssInternalException {
		ComplexParameterAttribute attribute = m_attributes.get(attributeName);
		if (attribute != null) {
			return attribute.getValue();
		}

		// Missing attributes throw only when mandatory; otherwise null is returned.
		if (mandatory) {
			throw new InfraException(null, "attribute '" + attributeName + "' not found in parameter attributes");
		}

		return null;
	}

	public ComplexParameterAttribute removeAttribute(String attributeName) {

		return m_attributes.remove(attributeName);
	}

	/**
	 * create entry with name and value if not exist, overwrite otherwise
	 */
	public void setAttribute(String attributeName, String attributeValue) {
		ComplexParameterAttribute attribute = getAttribute(attributeName);
		if (attribute == null) {
			attribute = new ComplexParameterAttribute(attributeName, attributeValue);
			addAttribute(attribute);
			return;
		}

		// Updates the existing attribute object in place, so anyone holding it sees the new value.
		attribute.setValue(attributeValue);
	}

	public void setAttribute(String attributeName, boolean attributeValue) {

		setAttribute(attributeName, Boolean.toString(attributeValue));
	}

	public void setAttribute(String attributeName, int attributeValue) {

		setAttribute(attributeName, Integer.toString(attributeValue));
	}

	public String toString() {
		String attributes = "";
		for (ComplexParameterAttribute attribute : m_attributes.values()) {
			if (attributes.equals("")) {
				attributes = attribute.toString();
			} else {
				attributes += VALUES_DELIMITER + attribute.toString();
			}
		}

		return attributes;
	}

	public Element toXml(String rootName) {
		Element root = new Element(rootName);

		for (ComplexParameterAttribute attribute : m_attributes.values()) {
			root.addContent(attribute.toXml());
		}
		return root;
	}

	/**
	 * Overloads rather than overrides equals(Object), so collections do not use it; the check is
	 * one-way, e.g. {a=1} equals {a=1,b=2} but not the reverse, and an empty one equals anything.
	 */
	public boolean equals(ComplexSubParameter other) {
		for (ComplexParameterAttribute attribute : m_attributes.values()) {
			String name = attribute.getName();
			String value = attribute.getValue();

			ComplexParameterAttribute otherAttribute = other.getAttribute(name);
			if (otherAttribute == null) {
				return false;
			}

			if (!value.equals(otherAttribute.getValue())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * if attribute does not exist, add it with empty value
	 */
	public void addEmptyIfNotExists(String attributeName) {

		// A null name is ignored rather than added.
		if (attributeName == null)
			return;
		if (getAttribute(attributeName) == null) {
			addAttribute(new ComplexParameterAttribute(attributeName, ""));
		}
	}

	public void removeUnmatchingAttributes(Collection<String> attributesNames) {

		Iterator<String> attributesNamesIterator = m_attributes.keySet().iterator();
		while (attributesNamesIterator.hasNext()) {

			String attributeName = attributesNamesIterator.next();
			if (!attributesNames.contains(attributeName)) {
				// Removing through the iterator is needed; removing from the map during the loop
				// would throw ConcurrentModificationException.
				attributesNamesIterator.remove();
			}
		}
	}

	public LinkedList<String> toScriptInputLines(String prefix) {
		LinkedList<String> inputLines = new LinkedList<String>();

		for (ComplexParameterAttribute attribute : m_attributes.values()) {
			String attributeName = attribute.getName();
			String attributeValue = attribute.getValue();

			// Each line is the prefix, the name, one space, then the value, e.g. "hosts/host0/ip
			// 1".
			inputLines.addLast(prefix + attributeName + " " + attributeValue);
		}
		return inputLines;
	}

	public void validateStructure(String... attributesStructure) throws PssInternalException {
		for (String attributeName : attributesStructure) {
			ComplexParameterAttribute attribute = getAttribute(attributeName);
			// Throws on the first required name that is missing; extra attributes are allowed.
			if (attribute == null) {
				throw new InfraException(null, "attribute '" + attributeName + "' not found in parameter attributes");
			}
		}
	}

	public Set<String> getAttributesNames() {

		return m_attributes.keySet();
	}

	public void toXmlNiceFormat(Element root) {
		// Every attribute becomes an XML attribute of a new parameter element, which is appended
		// to the given root.
		Element subParameter = new Element("parameter");

		for (ComplexParameterAttribute attribute : m_attributes.values()) {
			subParameter.setAttribute(attribute.getName(), attribute.getValue());
		}

		root.addContent(subParameter);
	}
}
