/*
 * Holds a parameter whose value is an ordered list of sub-parameters, each a set of name-value
 * attributes, and converts that list to and from a flat string, XML and script input lines. In the
 * flat form, sub-parameters are joined with "||" and each sub-parameter's attributes with ";" as
 * name=value, for example "a=1;b=2||a=3;b=4". Constructors fill m_subParameters from a flat
 * string, from XML, from filtered script results, or directly from values. The XML path uses the
 * flat string whenever a value attribute or value child is present. getValue rebuilds the flat
 * string from the list and also stores it in the inherited m_value. The cross-attribute methods
 * read or remove one attribute name across every sub-parameter, and verifyCollection matches each
 * sub-parameter against another complex parameter's list.
 */
package com.sydalia.infra.parameters.complex;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetect;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.UiResponseFormatter;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class ComplexParameter extends Parameter {

	/**
	 * Used as the root element name of the nice format and returned by getRootName; isComplex also
	 * treats any element with this name as complex.
	 */
	public final static String COMPLEX_NAME = "complex";

	private final static String PARAMETERS_DELIMITER = "||";
	/**
	 * String.split takes a regular expression, so the pipes are escaped; an unescaped "||" would
	 * match the empty string and split between every character.
	 */
	private final static String REGULAR_EXPRESSION_SPLIT_DELIMITER = "\\|\\|";

	/**
	 * List order sets the numbering in toXml and toScriptInputLines; getSubParameters returns this
	 * list itself, so callers can change it.
	 */
	private LinkedList<ComplexSubParameter> m_subParameters = new LinkedList<ComplexSubParameter>();

	public ComplexParameter(String name, String value) throws PssInternalException {
		super(name, value);
		// Parses the flat string into sub-parameters.
		initSubParameters(value);
	}

	/**
	 * must override since value field is empty in complex 
	 */
	public void setValue(String value) throws PssInternalException {
		// Clears and reparses, so any sub-parameters added earlier are discarded; m_value is
		// refreshed only when getValue is next called.
		initSubParameters(value);
	}

	/**
	 * Each value becomes its own one-attribute sub-parameter, e.g. valuesName "port" with values 1
	 * and 2 gives "port=1||port=2".
	 */
	public ComplexParameter(String name, String valuesName, LinkedList<String> values) throws PssInternalException {
		super(name, "");

		for (String value: values) {
			ComplexParameterAttribute attribute = new ComplexParameterAttribute(valuesName, value);
			ComplexSubParameter subParameter = new ComplexSubParameter();
			subParameter.addAttribute(attribute);

			m_subParameters.add(subParameter);
		}
	}

	public ComplexParameter(String name, String valuesName, String... values) throws PssInternalException {
		super(name, "");

		for (String value: values) {
			ComplexParameterAttribute attribute = new ComplexParameterAttribute(valuesName, value);
			ComplexSubParameter subParameter = new ComplexSubParameter();
			subParameter.addAttribute(attribute);

			m_subParameters.add(subParameter);
		}
	}

	/**
	 * The given list is assigned, not copied, so later changes by the caller show up in this
	 * parameter and the reverse.
	 */
	public ComplexParameter(String name, LinkedList<ComplexSubParameter> subParameters) throws PssInternalException {
		super(name, "");

		m_subParameters = subParameters;
	}

	public ComplexParameter(Element xml, boolean fromRegistry) throws PssInternalException {
		super(xml, false);

		initSubParametersByValue(xml, fromRegistry);
	}
	
	/**
	 * A flat value wins over structure; only when neither a value attribute nor a value child
	 * exists are the child elements read one by one.
	 */
	private void initSubParametersByValue(Element xml, boolean fromRegistry) throws PssInternalException {
		String value = getFlatValue(xml);
		if (value != null) {
			initSubParameters(value);
		} else {
			initSubParameters(xml, fromRegistry);
		}
	}

	private void initSubParameters(Element xml, boolean fromRegistry) {

		Iterator parameters = xml.getChildren().iterator();
		while(parameters.hasNext()) {

			Element parameter = (Element)parameters.next();
			// No alias is given, so fromRegistry picks the source: true reads each child's own
			// child elements as name/text pairs, false reads the child's XML attributes.
			m_subParameters.add(new ComplexSubParameter(parameter, null, fromRegistry));
		}
	}

	public ComplexParameter(String parameterName, Element rowset, boolean fromRegistry) throws PssInternalException {
		super(parameterName, rowset, false);

		initSubParametersByValue(rowset, fromRegistry);
	}

	/**
	 * create complex parameter from chip results.
	 * 
	 * @param parameterName		combined parameter name
	 * @param scriptResults		flat results list
	 * @param elementParameterAlias
	 */
	public ComplexParameter(String parameterName, LinkedList<ScriptResult> scriptResults, String filter,
			String elementParameterAlias, DetectorParametersConnections connections) throws PssInternalException {
		super(parameterName, "");

		// Builds XML from the script results and narrows it to the element at filter; when nothing
		// matches, the parameter is left with no sub-parameters.
		Element scriptResult = UiResponseFormatter.createXmlResult(scriptResults);
		scriptResult = new XmlFlat(scriptResult).getElement(filter);
		if (scriptResult == null) {
			return;
		}

		Iterator children = scriptResult.getChildren().iterator();
		while (children.hasNext()) {

			Element child = (Element)children.next();
			// Each child becomes a sub-parameter from its child elements, or, with a non-null
			// alias, a single attribute named by the alias holding the child's text; connections
			// then adjusts each one.
			m_subParameters.add(new ComplexSubParameter(child, elementParameterAlias, true, connections));
		}
	}

	private void initSubParameters(String value) throws PssInternalException {
		// Clearing first makes every call replace the list rather than append to it.
		m_subParameters.clear();

		String[] values = value.split(REGULAR_EXPRESSION_SPLIT_DELIMITER);
		for (String subParameter: values) {
			// Empty pieces are skipped, so "" or a leading "||" adds nothing; an empty flat value
			// gives an empty list.
			if (subParameter.length() == 0)
				continue;

			ComplexSubParameter attributes = new ComplexSubParameter(subParameter);
			m_subParameters.add(attributes);
		}
	}

	/**
	 * Names and values are paired by index; values must have at least names.length entries, and
	 * extra values are ignored.
	 */
	public void addSubParameter(String[] names, String... values) throws PssInternalException {
		ComplexSubParameter subParameter = new ComplexSubParameter();

		for (int i=0; i<names.length; ++i) {
			String name = names[i];
			String value = values[i];

			ComplexParameterAttribute attribute = new ComplexParameterAttribute(name, value);
			subParameter.addAttribute(attribute);
		}
		m_subParameters.add(subParameter);
	}

	public String getValue() {
		// update value field from parameters list

		String complexParameter = "";
		for (ComplexSubParameter attributes: m_subParameters) {
			// Because the test is on the text built so far, a leading sub-parameter with no
			// attributes adds no delimiter; e.g. {} then {a=1} gives "a=1".
			if (!complexParameter.equals("")) {
				complexParameter += PARAMETERS_DELIMITER;
			}
			complexParameter += attributes.toString();
		}

		// Keeps the inherited value field in step with the list, so the base class sees the
		// current flat form after this call.
		m_value = complexParameter;
		return complexParameter;
	}

	private Element toXml(boolean registryMode) throws PssInternalException {
		Element xml = new Element(getName());

		// Registry children are numbered from 1 (child_1, child_2, …); in UI mode every child is
		// named row.
		int childIndex = 1;
		for (ComplexSubParameter attributes: m_subParameters) {
			String childName = getChildName(registryMode, childIndex);
			xml.addContent(attributes.toXml(childName));
			childIndex++;
		}

		return xml;
	}

	@Override
	protected String getRootName() {
		return COMPLEX_NAME;
	}

	public Element toXmlNiceFormat() {
		Element xml = new Element(COMPLEX_NAME);
		xml.setAttribute("name", getName());

		for (ComplexSubParameter attributes: m_subParameters) {
			attributes.toXmlNiceFormat(xml);
		}

		return xml;
	}


	@Override
	public Element toUiXmlFormat() throws PssInternalException {

		return toXml(false);
	}

	@Override
	public Element toRegistryXmlFormat() throws PssInternalException {

		return toXml(true);
	}

	private String getChildName(boolean registryMode, int childIndex) {

		return registryMode ? "child_" + childIndex :
								"row";
	}

	/**
	 * remove complex parameter sub attribute by name
	 */
	public void removeCrossAttribute(String attributeName) throws PssInternalException {

		for (ComplexSubParameter attributes: m_subParameters) {
			attributes.removeAttribute(attributeName);
		}
	}

	/**
	 * Sub-parameters without the attribute are skipped, so the result can be shorter than the
	 * sub-parameter list.
	 */
	public LinkedList<String> getCrossAttributeValues(String attributeName) {
		LinkedList<String> attributeValues = new LinkedList<String>();

		for (ComplexSubParameter attributes: m_subParameters) {

			ComplexParameterAttribute attribute = attributes.getAttribute(attributeName);
			if (attribute == null) {
				continue;
			}
			attributeValues.add(attribute.getValue());
		}

		return attributeValues;
	}
	
	public LinkedList<Integer> getCrossAttributeValuesAsInteger(String attributeName) {
		LinkedList<Integer> attributeValues = new LinkedList<Integer>();

		for (ComplexSubParameter attributes: m_subParameters) {

			ComplexParameterAttribute attribute = attributes.getAttribute(attributeName);
			if (attribute == null) {
				continue;
			}
			// A non-numeric value makes parseInt throw NumberFormatException.
			attributeValues.add(Integer.valueOf(Integer.parseInt(attribute.getValue())));
		}

		return attributeValues;
	}	

	/**
	 * verify that complex parameter values are members of target collection.
	 * 
	 * @param allowedValues		collection that values must be member of.
	 * @param attributeName		complex parameter attribute name to verify
	 */
	public boolean contains(Collection<String> allowedValues, String attributeName) {

		for (ComplexSubParameter attributes: m_subParameters) {

			ComplexParameterAttribute attribute = attributes.getAttribute(attributeName);
			// A missing attribute counts as not allowed; a parameter with no sub-parameters
			// returns true.
			if (attribute == null || !allowedValues.contains(attribute.getValue())) {
				return false;
			}
		}

		return true;
	}

	private boolean contains(ComplexSubParameter otherSubParameter) {

		for (ComplexSubParameter subParameter: m_subParameters) {
			// Uses ComplexSubParameter.equals from the allowed entry's side, so an allowed entry
			// matches when all of its attributes appear with equal values in the candidate, and
			// the candidate may have extra ones.
			if (subParameter.equals(otherSubParameter)) {
				return true;
			}
		}

		return false;
	}

	public void verifyCollection(ComplexParameter allowedValues) throws PssInternalException {

		for (ComplexSubParameter subParameter: m_subParameters) {
			// Throws on the first sub-parameter no allowed entry matches; the message lists the
			// allowed entries one per line.
			if (!allowedValues.contains(subParameter)) {
				throw new InfraException(null, "parameter " + m_name + " values should be one of:\n" + allowedValues.getUserFriendlyValues());
			}
		}
	}

	private String getUserFriendlyValues() throws PssInternalException {

		StringBuffer result = new StringBuffer();
		for (ComplexSubParameter subParameter: m_subParameters) {
			result.append(subParameter + "\n");
		}

		return result.toString();
	}

	public String toString() {

		return "complex " + super.toString();
	}

	public Parameter deepClone() throws PssInternalException {
		ComplexParameter parameter = (ComplexParameter)super.deepClone();

		// getValue is evaluated before initSubParameters clears the clone's list, and the clone's
		// sub-parameters are then parsed anew from that string.
		parameter.initSubParameters(getValue());

		return parameter;
	}

	public LinkedList<ComplexSubParameter> getSubParameters() {

		return m_subParameters;
	}

	public LinkedList<String> toScriptInputLines(String subParameterName, boolean addEmptyLine) {
		LinkedList<String> inputLines = new LinkedList<String>();

		int index = 0;
		for (ComplexSubParameter subPrarameter: m_subParameters) {
			// Index starts at 0, e.g. name "hosts" and subParameterName "host" give "hosts/host0"
			// (if addEmptyLine) then "hosts/host0/ip 1".
			String prefix = m_name + "/" +
							subParameterName + index;

			LinkedList<String> subParameterInputLines = subPrarameter.toScriptInputLines(prefix + "/");
			if (addEmptyLine)
				inputLines.add(prefix);

			inputLines.addAll(subParameterInputLines);
			index++;
		}

		return inputLines;
	}

	/**
	 * An element counts as complex when it has no flat value, or when it is named complex even
	 * with one.
	 */
	public static boolean isComplex(Element parameter) {
		String value = getFlatValue(parameter);
		if (value == null) {
			return true;
		}

		if (parameter.getName().equals(COMPLEX_NAME)) {
			return true;
		}

		return false;
	}

	public boolean isEmpty() {

		return (m_subParameters == null || m_subParameters.isEmpty());
	}

	/**
	 * Reads the value through Parameters and treats both a missing value and "" as empty.
	 */
	public static boolean isEmpty(Parameters parameters, String name) throws PssInternalException {
		String value = parameters.getParameterValue(name, false);
		if (value == null) {
			return true;
		}

		if (value.equals("")) {
			return true;
		}

		return false;
	}

	/**
	 * The value attribute is preferred over the text of a value child; null means neither exists.
	 */
	public static String getFlatValue(Element parameter) {

		String value = parameter.getAttributeValue("value");
		if (value == null) {
			value = parameter.getChildText("value");
		}

		return value;
	}

	public void validateStructure(String... attributesStructure) throws PssInternalException {

		for (ComplexSubParameter subParameter: m_subParameters) {
			subParameter.validateStructure(attributesStructure);
		}
	}

	public void addSubParameter(ComplexSubParameter parameter) {

		m_subParameters.add(parameter);
	}

	public Element toCollectionXmlFormat(Parameters defaults, boolean isCleanDetectedRequired,
			String[] attributesNames, boolean isEnabled) throws PssInternalException {
		DetectorParametersConnections connections = new DetectorParametersConnections();
		// Each attribute name becomes an immediate connection for building the detected section.
		for (String name: attributesNames) {
			connections.addImmediateConnection(name);
		}
		Element detected = UiResponseFormatter.getDetectedResponse(this.toUiXmlFormat(), connections);
		Element selected = null;
		if (defaults != null) {
			// The selected section is only built when defaults are given; otherwise null is passed
			// on to the combined response.
			selected = CollectionEntryDetect.getSelectedSection(connections, defaults, detected, isCleanDetectedRequired);
		}
		Element result = UiResponseFormatter.getCombinedResponse(this.getName(), selected, detected, isEnabled);
		return result;
	}

	public static Element getSetupList(String name, List<String> values) throws PssInternalException {

		// Built from "" so it starts with no sub-parameters; each value then becomes one
		// sub-parameter whose only attribute has the parameter's own name.
		ComplexParameter parameter = new ComplexParameter(name, "");

		String[] names = {name};
		for (String value: values) {
			parameter.addSubParameter(names, value);
		}

		// An empty defaults object is passed rather than null, so the selected section is still
		// computed.
		Parameters defaults = new Parameters();
		Element result = parameter.toCollectionXmlFormat(defaults, false, names, true);

		return result;
	}
}
