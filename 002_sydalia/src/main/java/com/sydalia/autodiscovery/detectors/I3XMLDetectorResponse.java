/*
 * Renders a detector response as a detectResponse XML document: an error element with code,
 * description and name/value parameter elements, then a servers element with one server element
 * per key of the instances map, each with its sorted instances when its list is present. The error
 * and instances come from the superclass accessors getI3Error and getInstances, and toString
 * builds the whole tree anew on each call before serializing it.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.topology.Instance;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Represents the response from i3 in XML format
 *
 */
public class I3XMLDetectorResponse extends AbstractDetectorResponse
{

	//control response tags name
	private static final String DETECT_RESPONSE = "detectResponse";
	private static final String SERVERS = "servers";
	private static final String INSTANCES = "instances";
	private static final String ERROR = "error";
	private static final String CODE = "code";
	private static final String DESCRIPTION = "description";
	private static final String PARAMETERS = "parameters";
	private static final String PARAMETER = "parameter";
	private static final String NAME = "name";
	private static final String TECHNOLOGY = "technology";
	private static final String VALUE = "value";

	/**
	 * Default constructor for reflection purposes
	 */
	public I3XMLDetectorResponse()
	{
	}

	/**
	 * Constructor which sets the technology name (e.g. weblogic, tuxedo)
	 * @param technology technology name
	 */
	public I3XMLDetectorResponse(String technology)
	{
		// The technology given here is read back through getTechnology in toString and set as a
		// technology attribute on each instance element.
		super(technology);
	}

	/**
	 * Returns the content of this response in the detect response xml format.
	 * @return The content of this response.
	 */
	public String toString()
	{
		Element rootElement = new Element(DETECT_RESPONSE);
		Document doc = new Document(rootElement);
		Element errorElement = new Element(ERROR);
		Element codeElement = new Element(CODE);
		Element descriptionElement = new Element(DESCRIPTION);
		Element parametersElement = new Element(PARAMETERS);
		I3Error error = getI3Error();
		// With no error set, code "0" and description "No error" are written with an empty
		// parameters element, so an error element is present in every output.
		if (error == null)
		{
			codeElement.setText("0");
			descriptionElement.setText("No error");
		}
		else
		{
			codeElement.setText(error.getErrorCode());
			descriptionElement.setText(error.getDescription());
			Map<?,?> errorParams = error.getErrorParams();
			if (errorParams != null)
			{
				// Each map entry becomes one parameter element with name and value attributes, in
				// the map's iteration order; keys and values are cast to String.
				Iterator<?> iter = errorParams.entrySet().iterator();
				while (iter.hasNext())
				{
					Element parameterElement = new Element(PARAMETER);
					Map.Entry<?,?> entry = (Map.Entry<?,?>) iter.next();
					Attribute attribute = new Attribute(NAME, (String) entry.getKey());
					parameterElement.setAttribute(attribute);
					attribute = new Attribute(VALUE, (String) entry.getValue());
					parameterElement.setAttribute(attribute);
					parametersElement.addContent(parameterElement);
				}
			}
		}
		errorElement.addContent(codeElement);
		errorElement.addContent(descriptionElement);
		errorElement.addContent(parametersElement);
		// The error element is added before servers, so the document always reads error first,
		// then servers.
		rootElement.addContent(errorElement);
		Element serversElement = new Element(SERVERS);
		Map<String, List<Instance>> instances = getInstances();
		if (instances != null)
		{
			Iterator<?> serversIter = instances.entrySet().iterator();
			while (serversIter.hasNext())
			{
				Map.Entry<?,?> serverEntry = (Map.Entry<?,?>) serversIter.next();
				String serverName = (String) serverEntry.getKey();
				Element serverElement = new Element("server");
				Attribute attribute = new Attribute(NAME, serverName);
				serverElement.setAttribute(attribute);
				serversElement.addContent(serverElement);
				List<Instance> instancesList = instances.get(serverName);
				// A null list for a server still leaves its server element in the output, only
				// without an instances child.
				if (instancesList != null)
				{
					Element instancesElement = new Element(INSTANCES);
					serverElement.addContent(instancesElement);
					// Sorts the list held in the instances map in place by Instance's natural
					// ordering, so calling toString also reorders the stored data.
					Collections.sort(instancesList);
					Iterator<?> instancesIter = instancesList.iterator();
					while (instancesIter.hasNext())
					{
						Instance instance = (Instance) instancesIter.next();
						Element instanceElement = instance.toElement();
						String technologyName = getTechnology();
						// When getTechnology returns null, instances are written without a
						// technology attribute.
						if (technologyName != null)
						{
							attribute = new Attribute(TECHNOLOGY, technologyName);
							instanceElement.setAttribute(attribute);
						}
						instancesElement.addContent(instanceElement);
					}
				}
			}
		}
		rootElement.addContent(serversElement);
		XMLOutputter xmlOutpuuter = new XMLOutputter();
		String xml = xmlOutpuuter.outputString(doc);
		return xml;
	}
}
