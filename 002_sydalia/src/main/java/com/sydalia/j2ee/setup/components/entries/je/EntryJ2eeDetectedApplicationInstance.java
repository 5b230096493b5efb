/*
 * Detects the J2EE application instances on the collector server by running an auto-discovery
 * script, then keeps each detected instance's name and managed flag for later lookup. getScript
 * clears any earlier value and passes the server name to the script. After the run,
 * changeScriptResults appends a fixed one-instance XML result when the script is not required to
 * run, then scans every XML result into two maps keyed by the instance description. getName and
 * getStartedByNode read those maps and fall back to an empty string or false when nothing was
 * saved, so they must be called after changeScriptResults to see detected data.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectXml;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class EntryJ2eeDetectedApplicationInstance extends CollectionEntryDetectXml
{
	/**
	 * Fallback for the started-by-node flag when an instance has no managed element or the
	 * description was never detected.
	 */
	public static final boolean STARTED_BY_NODE_DEFAULT = false;
	private final static String ELEMENT_DESCRIPTION = "description";
	private final static String ELEMENT_NAME = "name";
	private final static String ELEMENT_STARTED_BY_NODE = "managed";
	/**
	 * Maps each detected instance's description text to its name; it is null until the first
	 * saveNames call and is rebuilt on every later one.
	 */
	private Map<String, String> m_detectedNames;
	/**
	 * Maps the same description keys to the parsed managed flag.
	 */
	private Map<String, Boolean> m_detectedStartedByNode;

	/**
	 * construcor
	 */
	public EntryJ2eeDetectedApplicationInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		// Declares the collector server parameter as a scope of this entry; getScript and
		// handleSimulateResponse both read it.
		addScope("collector-server-machine-name");
	}
	/**
	 * @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryXmlAbstract#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException
	{
		return "j2ee-application-instance";
	}
	/**
	 * 
	 * @return parameters for output xml
	 */
	protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException
	{
		// Maps each XML element of a detected instance to the setup parameter it fills, for
		// example javahome to j2ee-java-home; description is also the value that keys the two
		// maps.
		DetectorParametersConnections detectorParametersConnections = new DetectorParametersConnections();
		detectorParametersConnections.addConnection(ELEMENT_DESCRIPTION,
				"j2ee-application-instance");
		detectorParametersConnections.addConnection("type", "j2ee-type");
		detectorParametersConnections.addConnection("version", "j2ee-version");
		detectorParametersConnections.addConnection("javahome", "j2ee-java-home");
		detectorParametersConnections.addConnection(ELEMENT_STARTED_BY_NODE,
				"j2ee-weblogic-started-by-node-manager");
		return detectorParametersConnections;
	}
	/**
	 * @return script to execute
	 */
	protected Script getScript() throws PssInternalException
	{
		removeDefaultsAndParameter("j2ee-application-instance"); // we need to force detection every time
		// collector server
		String server = getParameters().getParameterValue("collector-server-machine-name",
				true);
		// The script's explicit input is a single SERVER line carrying the collector server name,
		// and auto input is switched off.
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLine("SERVER", server);
		ScriptAutoDiscovery autoDiscovery = new ScriptAutoDiscovery(getSetupProcess(),
				"je-detect-application-instances", scriptInput);
		autoDiscovery.setOptionalDetection(true);
		return autoDiscovery;
	}
	/**
	 * @return xml filter result. return null if needed
	 */
	protected String getXmlFilter()
	{
		return null;
	}
	/**
	 * call me after the script has been run, and you can modify the scripResults
	 * 
	 * @param script
	 */
	protected void changeScriptResults(Script script) throws PssInternalException
	{
		// Order matters: the base handling runs first, then the fixed result may be appended, and
		// only then are the maps rebuilt, so saveNames also sees the appended result.
		super.changeScriptResults(script);
		handleSimulateResponse(script);
		saveNames(script);
	}
	/**
	 * saves the appropiate names
	 * 
	 * @param script
	 */
	private void saveNames(Script script) throws PssInternalException
	{
		// Both maps are replaced rather than cleared, so entries from a previous run do not
		// remain.
		m_detectedNames = new HashMap<String, String>();
		m_detectedStartedByNode = new HashMap<String, Boolean>();
		for (ScriptResult scriptResult : script.getScriptResults())
		{
			// Non-XML results are skipped; each XML result may carry several instance children.
			if (!(scriptResult instanceof ScriptResultXml))
				continue;
			ScriptResultXml scriptResultXml = (ScriptResultXml) scriptResult;
			List<Element> instances = XmlUtility.getChildren(scriptResultXml.getXmlResult(), "instance");
			for (Element instance : instances)
			{
				String description = instance.getChildText(ELEMENT_DESCRIPTION);
				String name = instance.getChildText(ELEMENT_NAME);
				String startedByNodeString = instance.getChildText(ELEMENT_STARTED_BY_NODE);
				boolean startedByNode = STARTED_BY_NODE_DEFAULT;
				// A missing managed element keeps the default false; otherwise new Boolean(text)
				// is true only for text equal to true ignoring case, so any other text gives
				// false.
				if (startedByNodeString != null)
				{
					startedByNode = new Boolean(startedByNodeString);
				}
				// Keys are descriptions, so two instances with the same description overwrite each
				// other and the last one wins; a missing description or name element gives a null
				// key or value, which HashMap accepts.
				m_detectedNames.put(description, name);
				m_detectedStartedByNode.put(description, Boolean.valueOf(startedByNode));
			}
		}
	}
	/**
	 * if needed, set the script result to simulate response
	 * 
	 * @param script the script
	 */
	private void handleSimulateResponse(Script script) throws PssInternalException
	{
		// When the script does run, its own results are used and nothing is added.
		if (script.isRunScriptRequired())
			return;
		// collector server
		String server = getParameters().getParameterValue("collector-server-machine-name",
				true);
		// Builds a detectedInstances document with one instance, the current server name inserted
		// and managed set to true, so saveNames maps its description to the name examplesServer
		// and to true.
		String response = "<" + "detectedInstances" + ">" + "<" + "instance" + ">" + "<"
				+ ELEMENT_DESCRIPTION + ">" + "1. Web" + "Logic(9.2) - examplesServer" + "</" + ELEMENT_DESCRIPTION
				+ ">" + "<server>" + server + "</server>" + "<type>" + "Web" + "Logic" + "</type>" + "<version>"
				+ "9.2" + "</version>" + "<" + ELEMENT_NAME + ">" + "examplesServer" + "</" + ELEMENT_NAME + ">"
				+ "<" + ELEMENT_STARTED_BY_NODE + ">" + "true" + "</" + ELEMENT_STARTED_BY_NODE + ">"
				+ "<config>C:\\bea\\weblogic92\\samples\\config.xml</config>"
				+ "<javahome>C:\\bea\\jrockit90_150_04</javahome>" + "<" + ELEMENT_STARTED_BY_NODE + ">" + "true"
				+ "</" + ELEMENT_STARTED_BY_NODE + ">" + "</" + "instance" + ">" + "</"
				+ "detectedInstances" + ">";
		ScriptResultXml scriptResult = new ScriptResultXml();
		// The parsed root is appended to the script's result list, where saveNames then finds it.
		scriptResult.setResult(XmlBuilder.loadString(response).getRoot());
		script.getScriptResults().add(scriptResult);
	}
	/**
	 * get the name of the instance
	 * 
	 * @param selectedInstance
	 * @return the name of the instance, or an empty string if not detected
	 */
	public String getName(String selectedInstance)
	{
		// Before any run, or for a description that was not detected or has no name, the result is
		// the empty string, never null.
		if (m_detectedNames == null)
			return "";
		String name = m_detectedNames.get(selectedInstance);
		if (name == null)
			return "";
		return name;
	}
	/**
	 * get startedByNode info
	 * 
	 * @param selectedInstance name of the instance
	 * @return the start by node value, or false.
	 */
	public boolean getStartedByNode(String selectedInstance)
	{
		// Same fallback pattern: if no run has happened yet or the description is unknown, the
		// result is STARTED_BY_NODE_DEFAULT.
		if (m_detectedStartedByNode == null)
			return STARTED_BY_NODE_DEFAULT;
		Boolean startedByNode = m_detectedStartedByNode.get(selectedInstance);
		if (startedByNode == null)
			return STARTED_BY_NODE_DEFAULT;
		return startedByNode.booleanValue();
	}
}
