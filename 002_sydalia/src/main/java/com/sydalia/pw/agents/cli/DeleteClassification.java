/*
 * Removes one value from a classification in the classifications registry, then strips that
 * name/value pair from every instance mapping. deleteClassificationToRegistry removes the first
 * value matching ignoring case under the first matching name. It drops the classification when no
 * values remain, rewrites the file, and then calls
 * DeleteInstanceMapping.deleteInstanceMappingToRegistry with the same pair. When nothing matched,
 * neither file is rewritten.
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
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DeleteClassification extends ScriptDriver {
	/**
	 * Same file that AddClassification writes.
	 */
	private static final String REGISTRY_PATH = "./products/i3fp/registry/products/pw/agent/classifications.xml";

	protected static final Logger logger = LogService.loadLogger("com.sydalia.pw.agents", null, "PW", "FP",
			null, null, false, null);

	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

	/**
	 * JDOM and IO failures, including a missing file in either registry, are printed and
	 * swallowed.
	 */
	public void doWork() throws PssInternalException {
		String classificationName = getArguments().getArgument("classification-name", true);
		String classificationValue = getArguments().getArgument("classification-value", true);
		try {
			deleteClassificationToRegistry(classificationName, classificationValue);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	private static void deleteClassificationToRegistry(String classificationName, String classificationValue)
			throws JDOMException, IOException, PssInternalException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File xmlFile = new File(REGISTRY_PATH);
		Document doc = null;

		// Unlike the add path, a missing file is an error here and is rethrown.
		try {
			doc = builder.build(xmlFile);
		} catch (JDOMException e) {
			logger.log(Level.SEVERE, "-1", "classifications.xml is not structured properly", null);
			throw e;
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE, "-1", "classifications.xml does not exist", null);
			throw e;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "-1", "classifications.xml is not structured properly", null);
			throw e;
		}

		Element tree = doc.getRootElement();
		List<Element> classifications = XmlUtility.getChildren(tree, "classification");
		boolean found = false;
		for (int k = 0; k < classifications.size(); k++) {
			Element classification = classifications.get(k);
			String name = XmlUtility.getChildTextMandatory(classification, "name");
			if (name.equalsIgnoreCase(classificationName))
				{
				// A matching classification without <values> is only logged; found stays false, so
				// the method returns without writing.
				List<Element> values = XmlUtility.getChildren(classification, "values");
				if (values.size() == 0) {
					logger.log(Level.INFO, "-1", "Missing <values> tag with parent tag <classification>", null);
					break;
				}
				Element singleValues = values.get(0);
				List<Element> valuesE = XmlUtility.getChildren(singleValues, "value");

				for (int i = 0; i < valuesE.size(); i++) {
					Element value = valuesE.get(i);
					// Example: with values Prod and Test, deleting PROD removes Prod and keeps the
					// classification; deleting Test afterwards empties it, so the whole
					// classification is removed.
					if (classificationValue.equalsIgnoreCase(value.getText())) {
						found = true;
						singleValues.removeContent(value);
						valuesE =  XmlUtility.getChildren(singleValues, "value");
						// a classification left without values is dropped entirely
						if(valuesE.size() == 0){
							tree.removeContent(classification);
						}
						break;
					}
				}
				break;
			}
		}

		// Nothing removed: both files stay untouched and the mappings are not scanned.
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

		// Runs only after the classifications file is rewritten, so a failure while updating
		// mappings leaves the classification value already deleted.
		DeleteInstanceMapping.deleteInstanceMappingToRegistry(classificationName, classificationValue);
	}

	protected void addValidArguments() throws PssInternalException {
		this.getArguments().addValidArgument("classification-name");
		this.getArguments().addValidArgument("classification-value");
		super.addValidArguments();
	}
}
