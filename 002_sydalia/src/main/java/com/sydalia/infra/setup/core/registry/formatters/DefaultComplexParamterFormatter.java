/*
 * Converts complex parameters between their string form and registry XML through ComplexParameter.
 * Writing splits the path at its last '/' into a parent path and an element name. It then either
 * replaces the stored element or merges the new children into those already stored.
 */
package com.sydalia.infra.setup.core.registry.formatters;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.HashMap;

import org.jdom.Element;

public class DefaultComplexParamterFormatter implements ComplexParameterFormatter {

	@Override
	public String getFromRegistry(String name, String path) throws PssInternalException{
		Element branch = QuickRegistry.getTree(path);
		return new ComplexParameter(name, branch, true).getValue();
	}

	@Override
	public void setToRegistry(String name, String parameters, String path, boolean replaceParameterData) throws PssInternalException{
		Element registryFormat = new ComplexParameter(name, parameters).toRegistryXmlFormat();
		// For "/registry/a/b" the name is "b" and the parent is "/registry/a"; a path with no '/'
		// gives lastIndexOf -1, and substring(0, -1) below throws StringIndexOutOfBoundsException.
		String elementName = path.substring(path.lastIndexOf('/') + 1, path.length());
		path = path.substring(0, path.lastIndexOf('/'));
		registryFormat.setName(elementName);
		if (!replaceParameterData)
			registryFormat = merge(registryFormat, path);

		QuickRegistry.setTree(path, registryFormat);
	}

	private Element merge(Element registryFormat, String path) throws PssInternalException {
		Element existingData = QuickRegistry.getTree(path + "/" + registryFormat.getName());

		HashMap<String, Element> mergedData = new HashMap<String, Element>();

		// Existing children go in first, so a new child with the same name replaces the stored
		// one; children absent from the new data are kept.
		for (Object element : existingData.getChildren()) {
			Element current = (Element) element;
			mergedData.put(current.getName(), current);
		}

		for (Object element : registryFormat.getChildren()) {
			Element current = (Element) element;

			mergedData.put(current.getName(), current);

		}

		// HashMap gives no defined order for the merged children; detach frees each child from its
		// old parent so it can be added here.
		Element mergedElement = new Element(registryFormat.getName());

		for (Element element : mergedData.values()) {

			mergedElement.addContent(element.detach());
		}
		return mergedElement;
	}
}
