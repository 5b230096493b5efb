package com.sydalia.infra.parameters;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import org.jdom.Element;

/**
 * Reads and writes Parameters as xml. A parameter is read from either syntax: an element with a
 * name attribute or child (as XmlSyntax.PARAMETERS writes it, and "complex" elements for complex
 * parameters), or an element named after the parameter holding its value (as XmlSyntax.ROWSET
 * writes it).
 */
public class ParametersXml
{
	public static final String PARAMETERS = "parameters";

	public static Element toXml(Parameters parameters) throws PssInternalException
	{
		return toXml(parameters, PARAMETERS, XmlSyntax.PARAMETERS);
	}

	/**
	 * @return an element of the given name holding the parameters, sorted by name
	 */
	public static Element toXml(Parameters parameters, String rootName, XmlSyntax xmlSyntax) throws PssInternalException
	{
		Element root = new Element(rootName);
		for (String name : parameters.getOrdered())
		{
			root.addContent(parameters.getParameter(name, true).toXml(xmlSyntax));
		}
		return root;
	}

	public static Parameters produce(String fileName) throws PssInternalException
	{
		Parameters parameters = produce(new XmlBuilder(fileName).getRoot());
		parameters.setFilePath(fileName);
		return parameters;
	}

	public static Parameters produce(Element xml) throws PssInternalException
	{
		return produce(xml, false);
	}

	public static Parameters produce(Element xml, boolean mandatory) throws PssInternalException
	{
		return produce(xml, mandatory, PARAMETERS);
	}

	/**
	 * The parameters are the children of the child of xml named childName, or, when xml has no
	 * such child, of xml itself.
	 * @throws InfraException when the child is missing and mandatory is set
	 */
	public static Parameters produce(Element xml, boolean mandatory, String childName) throws PssInternalException
	{
		// Only a direct child counts. Without one, xml's own children are read as the parameters.
		Element parametersXml = xml.getChild(childName);
		if (parametersXml == null)
		{
			if (mandatory)
			{
				throw new InfraException(null, "missing " + childName + " element in " + xml.getName());
			}
			// When the child is not mandatory, a bare list of parameters is read the same as a
			// wrapped one.
			parametersXml = xml;
		}
		Parameters parameters = new Parameters();
		for (Object child : parametersXml.getChildren())
		{
			// getChildren gives elements only, so text and comments between the parameters are
			// skipped.
			parameters.setParameter(produceParameter((Element) child));
		}
		return parameters;
	}

	private static Parameter produceParameter(Element xml) throws PssInternalException
	{
		// This is checked first, so a complex element is never read as a plain parameter, even
		// with a name attribute.
		if (xml.getName().equals(ComplexParameter.COMPLEX_NAME))
		{
			return new ComplexParameter(xml, false);
		}
		if (xml.getAttribute("name") != null || xml.getChild("name") != null)
		{
			return new Parameter(xml);
		}
		// Rowset syntax: <port>80</port> gives port = 80. The text is taken as it stands, without
		// trimming.
		return new Parameter(xml.getName(), xml.getText());
	}
}
