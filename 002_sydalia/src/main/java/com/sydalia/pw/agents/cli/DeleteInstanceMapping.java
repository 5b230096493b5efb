/*
 * Removes classification name/value pairs from the mappings registry file, either for one instance
 * and tech code or across every mapping. Both paths parse mappings.xml and treat a missing or
 * malformed file as an error. They remove matching <classification> children and drop any
 * <mapping> left with none. The whole file is rewritten only when something was removed.
 * DeleteClassification calls the public two-argument method, and doWork drives the private
 * four-argument one.
 */
package com.sydalia.pw.agents.cli;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DeleteInstanceMapping extends ScriptDriver {
	/**
	 * Same file that AddInstanceMapping writes.
	 */
	private static final String REGISTRY_PATH = "./products/i3fp/registry/products/pw/agent/mappings.xml";

	protected static final Logger logger = LogService.loadLogger("com.sydalia.pw.agents", null, "PW", "FP",
			null, null, false, null);

	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

	/**
	 * JDOM and IO failures are printed and swallowed rather than rethrown.
	 */
	public void doWork() throws PssInternalException {
		String classificationName = getArguments().getArgument("classification-name", true);
		String classificationValue = getArguments().getArgument("classification-value", true);
		String instanceName = getArguments().getArgument("instance-name", true);
		String techCode = getArguments().getArgument("tech-code", true);
		try {
			deleteInstanceMappingToRegistry(instanceName, techCode, classificationName, classificationValue);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Targets the single mapping whose instance and techcode match exactly; within it, only the
	 * first classification whose name and value both match ignoring case is removed.
	 */
	private static void deleteInstanceMappingToRegistry(String inputInstanceName, String inputTechCode,
			String classificationName, String classificationValue) throws JDOMException, IOException, PssInternalException{
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File xmlFile = new File(REGISTRY_PATH);
		Document doc = null;

		// A missing file is rethrown here, unlike in AddInstanceMapping, where it starts a new
		// document.
		try {
			doc = builder.build(xmlFile);
		} catch (JDOMException e) {
			logger.log(Level.SEVERE, "-1", "mappings.xml is not structured properly", null);
			throw e;
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE, "-1", "mappings.xml does not exist", null);
			throw e;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "-1", "mappings.xml is not structured properly", null);
			throw e;
		}
		Element tree = doc.getRootElement();
		List<Element> mappings = XmlUtility.getChildren(tree, "mapping");
		boolean found = false;
		for (int k = 0; k < mappings.size(); k++) {
			Element mapping = mappings.get(k);
			String instanceName = XmlUtility.getChildTextMandatory(mapping, "instance");
			String techCode = XmlUtility.getChildTextMandatory(mapping, "techcode");
			if(instanceName.equals(inputInstanceName) && techCode.equals(inputTechCode)){
				found = true;
				List<Element> classifications = XmlUtility.getChildren(mapping, "classification");
				boolean nameFound = false;
				for(int j=0; j<classifications.size(); j++){
					Element classification = classifications.get(j);
					String name = XmlUtility.getChildTextMandatory(classification, "name");
					String value = XmlUtility.getChildTextMandatory(classification, "value");
					if (classificationName.equalsIgnoreCase(name) && classificationValue.equalsIgnoreCase(value)){
						nameFound = true;
						classification.removeChild("name");
						classification.removeChild("value");
						mapping.removeContent(classification);
						// The list is refetched to count what is left, and the last removal takes
						// the whole <mapping> with it: a mapping with env=Prod and tier=Web keeps
						// tier=Web after env=Prod goes, then disappears when tier=Web is removed.
						classifications = XmlUtility.getChildren(mapping, "classification");
						if(classifications.size() == 0){
							tree.removeContent(mapping);
						}
						break;
					}
				}
				// Instance matched but the pair was not on it, so the file is not rewritten.
				if(!nameFound){
					return;
				}
				break;
			}
		}
		// No mapping for this instance and tech code, so the file is not rewritten.
		if (!found) {
			return;
		}

		XMLOutputter xmlOutput = new XMLOutputter();
		xmlOutput.setFormat(Format.getPrettyFormat());
		FileOutputStream out = new FileOutputStream(REGISTRY_PATH);
		try {
			xmlOutput.output(doc, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Scans every mapping and removes at most one classification from each, the first whose name
	 * and value both equal the inputs ignoring case, so a deleted classification value disappears
	 * from all instances.
	 */
	public static void deleteInstanceMappingToRegistry(String classificationName, String classificationValue)
			throws JDOMException, IOException, PssInternalException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File xmlFile = new File(REGISTRY_PATH);
		Document doc = null;

		try {
			doc = builder.build(xmlFile);
		} catch (JDOMException e) {
			logger.log(Level.SEVERE, "-1", "mappings.xml is not structured properly", null);
			throw e;
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE, "-1", "mappings.xml does not exist", null);
			throw e;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "-1", "mappings.xml is not structured properly", null);
			throw e;
		}
		Element tree = doc.getRootElement();
		List<Element> mappings = XmlUtility.getChildren(tree, "mapping");
		boolean found = false;
		// emptied mappings are removed after the scan so the list being walked stays intact
		List<Element> mappingsToBeDeleted = new ArrayList<Element>();
		for (int k = 0; k < mappings.size(); k++) {
			Element mapping = mappings.get(k);
			List<Element> classifications = XmlUtility.getChildren(mapping, "classification");
			for(int j=0; j<classifications.size(); j++){
				Element classification = classifications.get(j);
				String name = XmlUtility.getChildTextMandatory(classification, "name");
				String value = XmlUtility.getChildTextMandatory(classification, "value");
				if (classificationName.equalsIgnoreCase(name) && classificationValue.equalsIgnoreCase(value)){
					found = true;
					classification.removeChild("name");
					classification.removeChild("value");
					mapping.removeContent(classification);
					// Refetched to count what is left; an emptied mapping is queued here rather
					// than removed.
					classifications = XmlUtility.getChildren(mapping, "classification");
					if(classifications.size() == 0){
						mappingsToBeDeleted.add(mapping);
					}
					break;
				}
			}
		}
		// If no mapping held the pair, the file is not rewritten.
		if (!found) {
			return;
		}
		for (int i = 0; i<mappingsToBeDeleted.size(); i++)
			{
			tree.removeContent(mappingsToBeDeleted.get(i));
			}
		XMLOutputter xmlOutput = new XMLOutputter();
		xmlOutput.setFormat(Format.getPrettyFormat());
		// Truncates and rewrites the whole file in pretty format.
		FileOutputStream out = new FileOutputStream(REGISTRY_PATH);
		try {
			xmlOutput.output(doc, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Registers the four argument names this tool accepts before the inherited ones.
	 */
	protected void addValidArguments() throws PssInternalException {
		this.getArguments().addValidArgument("classification-name");
		this.getArguments().addValidArgument("classification-value");
		this.getArguments().addValidArgument("instance-name");
		this.getArguments().addValidArgument("tech-code");
		super.addValidArguments();
	}
}
