/*
 * Records, in the mappings registry file, which classification value applies to an instance
 * identified by instance name plus technology code. addInstanceMappingToRegistry first checks that
 * the pair exists in the classifications registry and that the tech code is in a fixed set. It
 * then loads mappings.xml, or starts an empty <mappings> root when the file is missing. It sets or
 * adds the classification on the matching <mapping>, or appends a new <mapping>, and rewrites the
 * file. Each mapping keeps one value per classification name, because an existing name has its
 * value replaced.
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

public class AddInstanceMapping extends ScriptDriver {

	/**
	 * Same file that DeleteInstanceMapping edits.
	 */
	private static final String REGISTRY_PATH = "./products/i3fp/registry/products/pw/agent/mappings.xml";

	protected static final Logger logger = LogService.loadLogger("com.sydalia.pw.agents", null, "PW", "FP",
			null, null, false, null);

	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

	/**
	 * JDOM and IO failures are printed and swallowed; a failed validation surfaces as
	 * PssInternalException.
	 */
	public void doWork() throws PssInternalException {
		String classificationName = getArguments().getArgument("classification-name", true);
		String classificationValue = getArguments().getArgument("classification-value", true);
		String instanceName = getArguments().getArgument("instance-name", true);
		String techCode = getArguments().getArgument("tech-code", true);
		try {
			addInstanceMappingToRegistry(instanceName, techCode, classificationName, classificationValue);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void addInstanceMappingToRegistry(String inputInstanceName, String inputTechCode,
			String classificationName, String classificationValue) throws JDOMException, IOException, PssInternalException{

		// The classifications file must exist and contain the pair; if that file is missing, the
		// lookup throws FileNotFoundException, which doWork prints rather than rethrows.
		if(!AddClassification.existsClassificationInRegistry(classificationName, classificationValue)){
			logger.log(Level.SEVERE, "-1", "The specified classification name value pair does not exist in classifications.xml", null);
			throw new PssInternalException ("The specified classification name value pair does not exist in classifications.xml");
		}

		// Validation runs before the mappings file is read, so a rejected code leaves it
		// untouched.
		if(!isValidTechCode(inputTechCode)){
			logger.log(Level.SEVERE, "-1", "The specified technology code is not valid. It should be one of these - DN Precise for Microsoft .NET,FS Report Manager,IN Precise Management,IS Insight,JE Precise for J2EE,OR Precise for Oracle,PU Alerts,PF Alerts FocalPoint,PW PMDB,SQ Precise for SQL Server,SP Precise for SAP,ST Precise for Storage,SY Precise for Sybase,TP Precise TPM,UD Precise for DB2,VC Precise for vCenter Server,WW Precise for Web", null);
			throw new PssInternalException ("The specified technology code is not valid. It should be one of these - DN, FS, IN, IS, JE, OR, PU, PF, PW, SQ, SP, ST, SY, TP, UD, VC, WW");
		}

		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File xmlFile = new File(REGISTRY_PATH);
		Document doc = null;

		// A missing file is logged at INFO and handled by building a new document; other parse and
		// read failures are rethrown.
		try {
			doc = builder.build(xmlFile);
		} catch (JDOMException e) {
			logger.log(Level.SEVERE, "-1", "mappings.xml is not structured properly", null);
			throw e;
		} catch (FileNotFoundException e) {
			logger.log(Level.INFO, "-1", "mappings.xml does not exist", null);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "-1", "mappings.xml is not structured properly", null);
			throw e;
		}

		if (doc == null) {
			xmlFile.createNewFile();
			Element element = new Element("mappings");
			doc = new Document(element);
			doc.setRootElement(element);
		}
		Element tree = doc.getRootElement();
		List<Element> mappings = XmlUtility.getChildren(tree, "mapping");

		boolean found = false;
		for (int k = 0; k < mappings.size(); k++) {
			Element mapping = mappings.get(k);
			String instanceName = XmlUtility.getChildTextMandatory(mapping, "instance");
			String techCode = XmlUtility.getChildTextMandatory(mapping, "techcode");
			// Instance name and tech code are matched exactly and case-sensitively, unlike
			// classification names.
			if(instanceName.equals(inputInstanceName) && techCode.equals(inputTechCode)){
				found = true;
				List<Element> classifications = XmlUtility.getChildren(mapping, "classification");
				boolean nameFound = false;
				for(int j=0; j<classifications.size(); j++){
					Element classification = classifications.get(j);
					String name = XmlUtility.getChildTextMandatory(classification, "name");
					// Name matched ignoring case, so its <value> is overwritten: mapping env=Test
					// over an existing env=Prod replaces Prod rather than adding a second entry.
					if (classificationName.equalsIgnoreCase(name)){
						nameFound = true;
						XmlUtility.getChildMandatory(classification, "value").setText(classificationValue);
						break;
					}
				}
				// Name absent from this mapping, so a new <classification> with name and value is
				// appended to it.
				if(!nameFound){
					Element classification = new Element("classification");
					classification.addContent(new Element("name").setText(classificationName));
					classification.addContent(new Element("value").setText(classificationValue));
					mapping.addContent(classification);
				}
				break;
			}
		}
		// No mapping for this instance and tech code, so a new <mapping> with instance, techcode
		// and one classification is appended to the root.
		if (!found) {
			Element mapping = new Element("mapping");
			Element instance = new Element("instance").setText(inputInstanceName);
			Element techCode = new Element("techcode").setText(inputTechCode);
			Element classification = new Element("classification");
			classification.addContent(new Element("name").setText(classificationName));
			classification.addContent(new Element("value").setText(classificationValue));
			mapping.addContent(instance);
			mapping.addContent(techCode);
			mapping.addContent(classification);
			tree.addContent(mapping);
		}

		XMLOutputter xmlOutput = new XMLOutputter();
		xmlOutput.setFormat(Format.getPrettyFormat());
		// Truncates and rewrites the entire file in pretty format.
		FileOutputStream out = new FileOutputStream(REGISTRY_PATH);
		try {
			xmlOutput.output(doc, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Exact, case-sensitive membership test against seventeen two-letter codes; null gives false
	 * because each comparison is made on the literal.
	 */
	private static boolean isValidTechCode(String inputTechCode) {
		if ("DN".equals(inputTechCode) || "FS".equals(inputTechCode) || "IN".equals(inputTechCode)|| "IS".equals(inputTechCode) || "JE".equals(inputTechCode)
				|| "OR".equals(inputTechCode) || "PU".equals(inputTechCode) || "PF".equals(inputTechCode) || "PW".equals(inputTechCode)
				|| "SQ".equals(inputTechCode) || "SP".equals(inputTechCode) || "ST".equals(inputTechCode) || "SY".equals(inputTechCode)
				|| "TP".equals(inputTechCode) || "UD".equals(inputTechCode) || "VC".equals(inputTechCode) || "WW".equals(inputTechCode)) {
			return true;
		}
		return false;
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
