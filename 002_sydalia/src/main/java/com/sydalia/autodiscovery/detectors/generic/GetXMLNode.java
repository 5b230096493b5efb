package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.FilesProbeParams;
import com.sydalia.autodiscovery.probes.FilesProbeResult;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.logger.Level;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.xpath.XPath;

/**
 * Child command of a {@link ScanFile} command. Selects one or more nodes of the scanned XML file by the
 * <code>xpath</code> parameter and parses the node values with the command's regular expression.
 * <p>
 * When <code>getMultipleNodes</code> is true, the values of all selected nodes are joined with
 * <code>outPropertyDelimiter</code>. Extra namespaces may be given in <code>namespaces</code> as
 * comma separated <code>prefix=uri</code> pairs.
 * </p>
 */
public class GetXMLNode extends AbstractScanFileChild  {

	
	private static final String XPATH = "xpath";
	private static final String NAMESPACES = "namespaces";
	private static final String GET_MULTIPLE_NODES = "getMultipleNodes";
	private static final String OUT_PROPERTY_DELIMITER = "outPropertyDelimiter";
	
	private static final String AD_DEFAULT_NAMESPACE_PREFIX = "def";
	
	public GetXMLNode(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand, commandElement, commandChildIndex);
	}

	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		CommandOutput commandOutput = getNewCommandOutput();
		// The cast assumes the parent is a files probe command whose probe was asked for this file
		// by updateProbeParams.
		FilesProbeResult probeResult = (FilesProbeResult)((AbstractProbeCommand)m_parentCommand).getProbeResult();
		String absoluteFileName = getAbsoluteFileName();
		String xpath = getParam(XPATH);
		String namespaces = getParam(NAMESPACES);
		String getMultipleNodes = getParam(GET_MULTIPLE_NODES);
		String outPropertyDelimiter = getParam(OUT_PROPERTY_DELIMITER);
		StringBuffer actualFileSB = new StringBuffer();
		String fileContent = probeResult.getFileContent(absoluteFileName, actualFileSB);
		// A missing or empty file is not an error here: the command simply produces no output
		// properties.
		if (fileContent == null || fileContent.equals("")) {
			return commandOutput;
		}
		
		try {
			// Any text other than "true" (ignoring case), including a missing parameter, selects
			// only the first matching node.
			String nodeValue = getXPathValues(absoluteFileName, fileContent, xpath, namespaces, Boolean.parseBoolean(getMultipleNodes), outPropertyDelimiter);
			String[] outputValues = parseByRegexPattern(nodeValue, getRegex());
			commandOutput.addCurrInstanceProperties(outputValues);
		}
		catch(GenericDetectorRuntimeException e) {
			/* Log the failure and return an empty CommandOutput */
			ADLogger.focalLogger.log(Level.WARNING,"1005208", new Object[]{getClass()}, e);
		}
		
		return commandOutput;
	}
	
	public void updateProbeParams(ProbeParams probeParams) {
		FilesProbeParams filesProbeParams = (FilesProbeParams)probeParams;
		String absoluteFileName = getAbsoluteFileName();
		filesProbeParams.addGetFileEntry(absoluteFileName);
	}
	
	/**
	 * Returns the trimmed text of the selected node, or, in multiple mode, every selected node's
	 * text joined by outPropertyDelimiter. An empty string is returned when nothing matches.
	 */
	private String getXPathValues(String fileName, String fileContent, String xpath, String namespaces, boolean getMultipleNodes, String outPropertyDelimiter) {
		try {
			ScanFile parentCommand = (ScanFile)m_parentCommand;
			Element rootElement = parentCommand.getParsedXMLFile(fileName, fileContent);
			XPath xpathObj = XPath.newInstance(xpath);
			
			/* If the XML has default namespace that is not yet defined for the xpath object - 
			 * then use the AD default namespace prefix and register the namespace under that prefix */
			Namespace rootNamespace = rootElement.getNamespace();
			String defaultNamespaceURI = rootNamespace.getURI();
			// An unprefixed default namespace cannot be matched by XPath without a prefix, so it
			// is exposed as "def", e.g. an xpath written as /def:root/def:child.
			if (!defaultNamespaceURI.equals("") && rootNamespace.getPrefix().equals("")) {
				xpathObj.addNamespace(AD_DEFAULT_NAMESPACE_PREFIX, defaultNamespaceURI);
			}
			
			/* Add the namespaces parameter to the xpath object */
			if (namespaces != null) {
				String[] namespacesArray = StringUtils.stringToArray(namespaces, ",");
				for (int i = 0; i < namespacesArray.length; i++) {
					String currNamespaceStr = namespacesArray[i];
					String[] currNamespaceTokens = currNamespaceStr.split("=");
					String currNamespace = currNamespaceTokens[0];
					String currURI = currNamespaceTokens[1];
					xpathObj.addNamespace(currNamespace, currURI);
				}
			}
			
			String rc;
			if (getMultipleNodes) {
				List<?> selectedNodes = xpathObj.selectNodes(rootElement);
				StringBuffer sb = new StringBuffer();
				Iterator<?> iter = selectedNodes.iterator();
				while (iter.hasNext()) {
					Object singleNodeElement = iter.next();
					String singleNodeValue = getSingleNodeValue(singleNodeElement);
					sb.append(singleNodeValue);
					sb.append(outPropertyDelimiter);
				}
				rc = sb.toString();
				/* Remove the delimiter from the end of the captured value */
				if (rc.length() > 0) {
					// Trims one trailing delimiter, e.g. "a;b;" becomes "a;b" with ";". If every
					// node value and the delimiter are empty, rc stays empty and nothing is cut.
					rc = rc.substring(0, sb.length() - outPropertyDelimiter.length());
				}
			}
			else {
				Object selectedNode = xpathObj.selectSingleNode(rootElement);
				rc = getSingleNodeValue(selectedNode);
			}
			
			return rc;
		}
		catch(Exception e) {
			throw new GenericDetectorRuntimeException(4, 
					"Failed to select nodes with xpath " + xpath, e);
		}
	}
	
	/**
	 * A null node (no match) yields an empty string. Nodes that are neither attributes nor
	 * elements, such as text or XPath string results, fall back to toString().
	 */
	private String getSingleNodeValue(Object singleNodeElement) {
		String rcNodeValue = "";
		if (singleNodeElement != null) {
			if (singleNodeElement instanceof Attribute) {
				rcNodeValue = ((Attribute)singleNodeElement).getValue().trim();
			}
			else if (singleNodeElement instanceof Element) {
				rcNodeValue = ((Element)singleNodeElement).getTextTrim();
			}
			else {
				rcNodeValue = singleNodeElement.toString();
			}
		}
		
		return rcNodeValue;
	}
}
