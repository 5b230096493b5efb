/*
 * Adds a name/value pair to the classifications registry file from the command line. It also
 * offers a lookup that AddInstanceMapping uses to check that a pair exists before mapping it.
 * doWork passes the two arguments to addClassificationToRegistry. That method parses the file, or
 * starts a fresh <classifications> root when the file is missing. It then appends the value under
 * the matching <classification>, or adds a new one, and rewrites the whole file. Names and values
 * are compared ignoring case in both the add and the lookup paths.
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

public class AddClassification extends ScriptDriver {

	/**
	 * Relative path, so it resolves against the process working directory; DeleteClassification
	 * uses the same path, so both tools edit one file.
	 */
	private static final String REGISTRY_PATH = "./products/i3fp/registry/products/pw/agent/classifications.xml";

	protected static final Logger logger = LogService.loadLogger("com.sydalia.pw.agents", null, "PW", "FP",
			null, null, false, null);

	/**
	 * Running this tool requires the administrate-execute permission.
	 */
	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

	/**
	 * JDOM and IO failures are printed to standard error and not rethrown, so only a
	 * PssInternalException leaves doWork.
	 */
	public void doWork() throws PssInternalException {
		String classificationName = getArguments().getArgument("classification-name", true);
		String classificationValue = getArguments().getArgument("classification-value", true);
		try {
			addClassificationToRegistry(classificationName, classificationValue);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void addClassificationToRegistry(String classificationName, String classificationValue)
			throws JDOMException, IOException, PssInternalException {
		SAXBuilder builder = new SAXBuilder();
		// External general and parameter entities are switched off so the parser does not load
		// entity content from outside the file.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File xmlFile = new File(REGISTRY_PATH);
		Document doc = null;

		// A missing file is logged at INFO and leaves doc null so a new document is built below;
		// malformed content or other read failures are logged and rethrown.
		try {
			doc = builder.build(xmlFile);
		} catch (JDOMException e) {
			logger.log(Level.SEVERE, "-1", "classifications.xml is not structured properly", null);
			throw e;
		} catch (FileNotFoundException e) {
			logger.log(Level.INFO, "-1", "classifications.xml does not exist", null);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "-1", "classifications.xml is not structured properly", null);
			throw e;
		}

		if (doc == null) {
			// createNewFile only makes an empty file on disk; the real content is written at the
			// end of the method.
			xmlFile.createNewFile();
			Element element = new Element("classifications");
			doc = new Document(element);
			doc.setRootElement(element);
		}
		Element tree = doc.getRootElement();
		List<Element> classifications = XmlUtility.getChildren(tree, "classification");
		boolean found = false;
		// Only the first classification whose name matches, ignoring case, is updated; the break
		// below stops the scan there.
		for (int k = 0; k < classifications.size(); k++) {
			Element classification = classifications.get(k);
			String name = XmlUtility.getChildTextMandatory(classification, "name");
			if (name.equalsIgnoreCase(classificationName))
				{
				found = true;
				List<Element> values = XmlUtility.getChildren(classification, "values");
				// A matching classification without a <values> child aborts before anything is
				// written.
				if (values.size() == 0) {
					logger.log(Level.SEVERE, "-1", "Missing <values> tag with parent tag <classification>", null);
					throw new JDOMException("Missing <values> tag with parent tag <classification>");
				}
				// Only the first <values> element is read and extended.
				Element singleValues = values.get(0);
				List<Element> valuesE = XmlUtility.getChildren(singleValues, "value");

				for (int i = 0; i < valuesE.size(); i++) {
					Element value = valuesE.get(i);
					// Duplicate check ignores case: with existing value Prod, adding PROD returns
					// here and leaves the file unwritten, while adding Test falls through and
					// appends <value>Test</value>.
					if (classificationValue.equalsIgnoreCase(value.getText())) {
						return;
					}
				}
				singleValues.addContent(new Element("value").setText(classificationValue));
				break;
			}
		}
		// No name matched, so a new <classification> holding <name> and a <values> with one
		// <value> is appended to the root.
		if (!found) {
			Element element = new Element("classification");
			Element name = new Element("name");
			Element values = new Element("values");
			Element value = new Element("value").setText(classificationValue);
			element.addContent(name.setText(classificationName));
			element.addContent(values.addContent(value));
			tree.addContent(element);
		}

		XMLOutputter xmlOutput = new XMLOutputter();
		xmlOutput.setFormat(Format.getPrettyFormat());
		// FileOutputStream truncates the file, so the whole document is rewritten in pretty
		// format; closing in finally releases the handle even if output fails.
		FileOutputStream out = new FileOutputStream(REGISTRY_PATH);
		try {
			xmlOutput.output(doc, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Returns true only when the first classification whose name matches ignoring case holds the
	 * value, also ignoring case. Unlike the add path, a missing file is logged at SEVERE and the
	 * FileNotFoundException is rethrown. A matching classification with no <values> child throws
	 * JDOMException.
	 */
	public static boolean existsClassificationInRegistry(String classificationName, String classificationValue)
			throws JDOMException, IOException, PssInternalException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File xmlFile = new File(REGISTRY_PATH);
		Document doc = null;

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
		for (int k = 0; k < classifications.size(); k++) {
			Element classification = classifications.get(k);
			String name = XmlUtility.getChildTextMandatory(classification, "name");
			if (name.equalsIgnoreCase(classificationName))
				{
				List<Element> values = XmlUtility.getChildren(classification, "values");
				if (values.size() == 0) {
					logger.log(Level.SEVERE, "-1", "Missing <values> tag with parent tag <classification>", null);
					throw new JDOMException();
				}
				Element singleValues = values.get(0);
				List<Element> valuesE = XmlUtility.getChildren(singleValues, "value");
				for (int i = 0; i < valuesE.size(); i++) {
					Element value = valuesE.get(i);
					if (classificationValue.equalsIgnoreCase(value.getText())) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Registers the two argument names this tool accepts before the inherited ones.
	 */
	protected void addValidArguments() throws PssInternalException {
		this.getArguments().addValidArgument("classification-name");
		this.getArguments().addValidArgument("classification-value");
		super.addValidArguments();
	}
}
