package com.sydalia.pulse.pulsepoint.requestsHandler;

import com.sydalia.pulse.pulsepoint.RBDException;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.XmlMessage;
import com.sydalia.pulse.pulsepoint.sampler.IdIdNodePropertySet;
import com.sydalia.pulse.pulsepoint.sampler.IdTypeNodePropertySet;
import com.sydalia.pulse.pulsepoint.sampler.NameTypeNodePropertySet;
import com.sydalia.pulse.pulsepoint.sampler.NodeKey;
import com.sydalia.pulse.pulsepoint.sampler.Nodes;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Handles resample by demand requests, collecting a response row for each request.
 */

public class ResampleByDemandServ implements ServerClassInterface {

	/**
	 * Logger category, product and component strings are shared with the other request handlers in
	 * this package, so all their messages land in one log stream.
	 */
	private static LogServices rLogger =
		LogWizard.getLogger(
			"com.sydalia.alerts.informpoint.requestsHandler",
			"PU",
			"PUPNT",
			true);
	// Static so that it can be set from the static setter
	private static Requester requester;

	/**
	 * C'tor
	 */
	public ResampleByDemandServ() {
	}

	/**
	 * Set Requester object
	 *
	 * @param newRequester
	 */
	public static void setRequester(Requester newRequester) {
		requester = newRequester;
	}

	/**
	 * Text of the named child, or an empty string when the child is absent
	 */
	private static String childText(Element parent, String name) {
		Element child = parent.getChild(name);
		return child == null ? "" : child.getText();
	}
	/**
	 * Handle Resample By Demand Requests
	 *
	 * @param data
	 * @throws Exception
	 */
	public void serverClassFunction(ServerClassDataInterface data)
		throws Exception {

		// Top-level status sent with the response; each failed request below overwrites it, so it
		// ends up describing the last failure, not the first.
		String rowsetsErrorCode = "0";
		String rowsetsDescription = "no error";
		String productCode = null;

		// A null result means the request carried no input at all; the whole call is answered with
		// a 704 error and no rows.
		String xmlIn = Util.readDataStream(data);
		if (null==xmlIn) {
			rLogger.log(2, "3502002");
			// There is no input data:
			writeResponse(
					data,
					"NONE",
					"resample-by-demand",
					"704",
					"No Input was found in the request",
					"");
			return;
		} else {
			// Trimmed so leading whitespace before the XML declaration does not make the parser
			// reject the document.
			xmlIn = xmlIn.trim();
			if (rLogger.finerActive()) {
				rLogger.finer("3502003: A new RBD request received to InformPoint:" + xmlIn);
			}
		}
		// Create new SAXBuilder
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs of the incoming request
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Parameter entities are disabled as well as general ones, so a DTD in the request cannot
		// pull in outside content.
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Create new document out of the incomming
		Document xmlDoc =
			builder.build(
				new ByteArrayInputStream(xmlIn.getBytes("UTF-8")));
		// extract the root element from the document
		Element xmlRootElement = xmlDoc.getRootElement();
		// get the Product code
		productCode = xmlRootElement.getAttributeValue("product");
		// Check whether the product code is null
		if (productCode == null) {
			// The product value is null
			rLogger.log(
				2,
				"3502004",
				new Object[] { xmlIn });
			// Write the error response:
			writeResponse(
				data,
				"NONE",
				"resample-by-demand",
				"704",
				"Error getting the product code in the resample by demand request.\n incomming request:"
					+ xmlIn,
				"");
			return;
		}

		/* ************************************************************ *
		 * we continue here, only if we got a valid product code        *
		 * ************************************************************ */
		String rowset = "";
		// Get the requests:
		List<?> xmlRequestList = xmlRootElement.getChildren("request");
		// iterate over the requests and ask for 1 call of collector
		for (int i = 0; i < xmlRequestList.size(); i++) {
			// Each request yields exactly one row in the response, whether it succeeds or fails,
			// keyed by its id.
			Element xmlRequestElement = (Element) xmlRequestList.get(i);
			String agentId = "";
			String metricId = "";
			String agentType = "";
			String instanceId = "";
			String instanceName = "";
			String instanceServer = "";
			// Get the request id
			String requestId = xmlRequestElement.getAttributeValue("id");
			if (requestId == null) {
				// A missing id becomes an empty string so the row can still be built.
				requestId = "";
			}
			// Get the request type
			String requestType = xmlRequestElement.getAttributeValue("type");
			if (requestType == null) {
				// There is no request type...
				rLogger.log(2, "3502005", new Object[] { xmlIn, productCode });
				// Prepare response to send
				rowsetsErrorCode = "704";
				// A request without a type adds an error row and sets the overall status to 704,
				// but the remaining requests are still handled.
				rowsetsDescription = "Error getting the request type in the resample by demand request.\n incomming request:" + xmlIn;
				rowset +=
					(XmlMessage.buildRowsetXML(
						requestId,
						rowsetsErrorCode,
						rowsetsDescription));
				// Continue to the next request
				continue;
			}
			/* ************************************************************ *
			 * we continue here only if we have a valid request type        *
			 * ************************************************************ */
			NodeKey key = null;

			if (requestType.equals("id-id")) {
				/*
				 * Request type is id - id
				 */
				instanceId = childText(xmlRequestElement, "instance-id");
				// An absent child element is read as an empty string, so a request missing one of
				// these children produces an error row.
				agentId = childText(xmlRequestElement, "installation-id");
				metricId = childText(xmlRequestElement, "metric-id");
				// Empty values are rejected per request with a 704 row; only instance and agent
				// ids form the key, the metric id is passed separately.
				if (instanceId.equals("")
					|| agentId.equals("")
					|| metricId.equals("")) {
					// The recieved parameters are empty
					rLogger.log(
						2,
						"3502006",
						new Object[] {
							instanceId,
							agentId,
							metricId,
							xmlIn,
							productCode });
					rowsetsErrorCode = "704";
					rowsetsDescription = "Error getting the incomming parameters of the resample by demand request.\n"
						+ "Instance id ("
						+ instanceId
						+ ") agent id ("
						+ agentId
						+ "), metric id ("
						+ metricId
						+ ").\n"
						+ "Incomming request:"
						+ xmlIn;
					rowset +=
						(XmlMessage.buildRowsetXML(
							requestId,
							rowsetsErrorCode,
							rowsetsDescription));
					// Continue to the next request
					continue;
				}
				// The key matches a node by instance id and agent id; the metric id is not part of
				// it.
				key = new IdIdNodePropertySet(instanceId, agentId);
			} else if (requestType.equals("id-type")) {
				/*
				 * Request type is id - type
				 */
				instanceId = childText(xmlRequestElement, "instance-id");
				agentType = childText(xmlRequestElement, "installation-type");
				metricId = childText(xmlRequestElement, "metric-id");
				if (instanceId.equals("")
					|| agentType.equals("")
					|| metricId.equals("")) {
					// The recieved parameters are empty
					rLogger.log(
						2,
						"3502007",
						new Object[] {
							instanceId,
							agentType,
							metricId,
							xmlIn,
							productCode });
					rowsetsErrorCode = "704";
					rowsetsDescription = "Error getting the incomming parameters of the resample by demand request.\n"
						+ "Instance id ("
						+ instanceId
						+ ") agent type ("
						+ agentType
						+ "), metric id ("
						+ metricId
						+ ").\n"
						+ "Incomming request:"
						+ xmlIn;
					rowset +=
						(XmlMessage.buildRowsetXML(
							requestId,
							rowsetsErrorCode,
							rowsetsDescription));
					// Continue to the next request
					continue;
				}
				// Same handling as id-id, but the node is matched by agent type instead of agent
				// id.
				key = new IdTypeNodePropertySet(instanceId, agentType);
			} else if (requestType.equals("name-type")) {
				/*
				 * Request type is name - type
				 */
				instanceName = childText(xmlRequestElement, "instance-name");
				instanceServer = childText(xmlRequestElement, "instance-server");
				agentType = childText(xmlRequestElement, "installation-type");
				metricId = childText(xmlRequestElement, "metric-id");
				// All four values are required; instance server is part of the key for this type.
				if (instanceName.equals("")
					|| agentType.equals("")
					|| instanceServer.equals("")
					|| metricId.equals("")) {
					// The recieved parameters are empty
					rLogger.log(
						2,
						"3502008",
						new Object[] {
							instanceName,
							instanceServer,
							agentType,
							metricId,
							xmlIn,
							productCode });
					rowsetsErrorCode = "704";
					rowsetsDescription = "Error getting the incomming parameters of the resample by demand request.\n"
						+ "Instance name ("
						+ instanceName
						+ ") instance server ("
						+ instanceServer
						+ ") agent type ("
						+ agentType
						+ "), metric id ("
						+ metricId
						+ ").\n"
						+ "Incomming request:"
						+ xmlIn;
					rowset +=
						(XmlMessage.buildRowsetXML(
							requestId,
							rowsetsErrorCode,
							rowsetsDescription));
					// Continue to the next request
					continue;
				}
				key = new NameTypeNodePropertySet(instanceName, instanceServer, agentType);
			} else if (requestType.equalsIgnoreCase("print-nodes")){
				// Print the node lists and end the request
				Nodes.printNodesLists();
				// Writes "<ok/>" and returns at once: later requests are skipped and no rowsets
				// response is written, including rows gathered for earlier requests.
				data.getOutputStream().write("<ok/>".getBytes("UTF-8"));
				return;
			} else {
				// Unknown request type is received
				rLogger.log(
					2,
					"3502009",
					new Object[] { requestType, xmlIn, productCode });
				rowsetsErrorCode = "704";
				rowsetsDescription = "received an unknown request type:("+requestType+").\n"
					+ "Incomming request:"
					+ xmlIn+".\n Check the product "+ productCode + " has send the correct message request format." ;
				rowset +=
					(XmlMessage.buildRowsetXML(
						requestId,
						rowsetsErrorCode,
						rowsetsDescription));
				// Continue to the next request
				continue;
			}
			// Ask the Requester object to handle the request:
			// first set error code to OK, in case no error occur
			String errorCode;
			// Reset for each request so a success row never carries an earlier failure's
			// description.
			String description = "no error";
			try {
				// An RBDException becomes an error row and also the overall status; any other
				// exception leaves the method and no response is written.
				requester.handleResampleByDemand(key, metricId);
				errorCode = "0";
			} catch (RBDException e) {
				errorCode = e.getErrorCode();
				description = e.getDescription();
				// Update for the global response that should be send at the end of the function
				rowsetsErrorCode = errorCode;
				rowsetsDescription =  description;
			}
			rowset +=
				(XmlMessage.buildRowsetXML(
					requestId,
					errorCode,
					description));
		}
		// build the rowsets data and send it back:
		writeResponse(
				data,
				productCode,
				"resample-by-demand",
				rowsetsErrorCode,
				rowsetsDescription,
				rowset);
	}
	/**
	 * Write all received requests
	 *
	 * @param data
	 * @param productCode
	 * @param action
	 * @param errorCode
	 * @param description
	 * @param rowset
	 */
	private void writeResponse(
		ServerClassDataInterface data,
		String productCode,
		String action,
		String errorCode,
		String description,
		String rowset) {
		// Kept outside the try so the failure log can include the XML if it was built before the
		// write failed.
		String xmlOut = null;
		try {
			xmlOut =
				XmlMessage.buildRowsetsXML(
					productCode,
					"resample-by-demand",
					errorCode,
					description,
					rowset);
			// The action argument is ignored; the response is always labelled resample-by-demand.
			if (rLogger.finerActive()) {
				rLogger.finer("3502010: Sending RBD response:" + xmlOut);
			}
			// Write down the data
			data.getOutputStream().write(xmlOut.getBytes("UTF-8"));
		} catch (Exception e) {
			rLogger.log(
				2,
				"3502011",
				new Object[] { xmlOut, productCode },
				e);
		}
	}
}
