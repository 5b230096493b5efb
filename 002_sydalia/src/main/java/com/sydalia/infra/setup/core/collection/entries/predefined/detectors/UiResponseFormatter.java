/*
 * Builds the XML sent back to the UI for a detector. Script results become one element: the first
 * XML result as it is, or else a tree built from detected name/value pairs. An optional filter
 * path narrows that element, and each of its direct children becomes a "row" under a "rowset",
 * wrapped in a "detected" element. getCombinedResponse groups a selected element, the detected
 * element and an "enabled" flag under a wrapper named by the caller, and logs the result at fine
 * level. The logger is created on first use and kept in a static field.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlFlat;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class UiResponseFormatter {

	public static final String DETECTED = "detected";
	public static final String ENABLED = "enabled";
	private static Logger m_logger = null;

	public static Element getDetectedResponse(Script script,
			DetectorParametersConnections connections) throws PssInternalException {
		// If the first XML result's getXmlResult gives null, the overload below passes that null
		// back to the caller.
		Element result = createXmlResult(script.getScriptResults());
		return  getDetectedResponse(result , connections);		
	}

	public static Element getDetectedResponse(Element detectedData,
			DetectorParametersConnections connections) throws PssInternalException {

		// A null input gives null rather than an empty "detected" element.
		if(detectedData == null ) return null;
		Element result = handleConnections(detectedData , connections);
		Element detected = new Element(DETECTED);
		detected.addContent(result);
		return detected;
	}

	private static Element handleConnections(Element main, DetectorParametersConnections connections)throws PssInternalException {
		Element rowset = new Element("rowset");
		// Without connections the rowset stays empty, so the caller still gets a "detected"
		// element, just with no rows.
		if(connections == null) return rowset;

		if(connections.getFilter() != null) {
			XmlFlat xmlFlat = new XmlFlat(main);
			// main is replaced by the element XmlFlat finds at the filter path; if none is found,
			// the null check below returns an empty rowset.
			main = xmlFlat.getElement(connections.getFilter());
		}

		if(main == null) return rowset;

		// One row per direct child of main, in document order; deeper descendants are left for
		// updateRowByDetectResult to read from the child it is given.
		for(Iterator iter = main.getChildren().iterator(); iter.hasNext();  ) {
			Element child = (Element) iter.next();
			Element row = new Element("row");
			connections.updateRowByDetectResult(row , child);
			rowset.addContent(row);
		}
		return rowset;

	}

	public static Element createXmlResult(LinkedList<ScriptResult> scriptResults) throws PssInternalException {
		// The root name is never read by handleConnections, which uses only its children or the
		// element at the filter path.
		Element result = new Element("temp");
		for(ScriptResult scriptResult : scriptResults) {

			// The first ScriptResultXml ends the loop and its element is returned directly, so
			// detect results before or after it are dropped; for example results [detect a, xml X,
			// detect b] give X alone.
			if(scriptResult instanceof ScriptResultXml) return ((ScriptResultXml)scriptResult).getXmlResult();
			else if (scriptResult instanceof ScriptResultDetect) {
				ScriptResultDetect detect = (ScriptResultDetect)scriptResult;
				String path = detect.getDetectedName();
				String value = detect.getDetectedValue();
				// Each detect result adds its value at its flat path under the temporary root.
				XmlUtility.addFlatContent(result , path , value , true);
			}

		}
		return result;
	}

	public static Element getCombinedResponse(String wrapper,
			Element selectedElement,
			Element detectedElement,
			boolean enabled) {
		Element response = new Element(wrapper);
		// A JDOM element can have only one parent, so both are detached from wherever they sit;
		// adding an element that still has a parent throws IllegalAddException.
		if(selectedElement != null) response.addContent(selectedElement.detach());
		if(detectedElement != null) response.addContent(detectedElement.detach());
		Element element = new Element(ENABLED);
		// Stored as the text "true" or "false".
		element.setText(Boolean.toString(enabled));
		response.addContent(element);

	    getLogger().fine(new StringBuffer().append("response is:\n").append( new XmlPrinter(response).toString()).toString());


		return response;
	}

	private static Logger getLogger() {
		// Created on the first call and reused by every later call.
		if(m_logger == null) 
		{
			m_logger = LogService.loadLogger("com.sydalia.shared.util.setup.core.collection.entries.predefined.detectors", null, 
					"IN",
					"FP", null, null, false, null);
		}
		return m_logger;
	}
}
