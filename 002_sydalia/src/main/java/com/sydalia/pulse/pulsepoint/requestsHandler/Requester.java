/*
 * Turns an XML request string into an XML reply string. getResponse parses the text, reads the
 * request element's id (or a faked_id of 101), calls the matching handle method and has XmlMessage
 * build the reply from the returned code. Each handle method first checks the enabled flag set
 * through setEnabled. It then delegates to the point controller or the sampler manager and maps
 * the outcome to a numeric code: 1 when disabled, 0 on success, and 2 to 7 for the operation that
 * failed. Init sync and on-demand resampling report the disabled state by throwing instead.
 */
package com.sydalia.pulse.pulsepoint.requestsHandler;

import com.sydalia.pulse.pulsepoint.InitSyncException;
import com.sydalia.pulse.pulsepoint.RBDException;
import com.sydalia.pulse.pulsepoint.XmlMessage;
import com.sydalia.pulse.pulsepoint.pointController.PointControllerServices;
import com.sydalia.pulse.pulsepoint.sampler.NodeKey;
import com.sydalia.pulse.pulsepoint.sampler.SamplerServices;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.io.ByteArrayInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Requester {

	private static LogServices rLogger = LogWizard.getLogger(
			"com.sydalia.alerts.informpoint.requestsHandler", "PU", "PUPNT",true);
	/**
	 * Generic error reply, returned whenever no case builds a reply.
	 */
	String xmlOut = "<root><error id=\"21012\" code=\"21012\" " +
    "description=\"general error\">Error handling incoming request</error></root>";
	/**
	 * volatile so a value written by setEnabled is seen by the threads that handle requests.
	 */
	private volatile boolean isEnabled = false;
	private PointControllerServices m_pointController;
	private SamplerServices m_samplerManager;

	
	public Requester ( SamplerServices  sampler, PointControllerServices pointController)
	{
		m_pointController = pointController;
		m_samplerManager = sampler;
	}	
	 
	/**
	 * Leaves both collaborators null; handlers that pass the enabled check call through them.
	 */
	public Requester ()
	{
	} 
	
	//the function gets the xml request as a String, and return the
	//xml response (also a String)
	public String getResponse(String xmlIn) {
		try {

			// Reset so that a reply built for an earlier request is not returned for this one.
			xmlOut = "<root><error id=\"21012\" code=\"21012\" "
					+ "description=\"general error\">Error handling incoming"
					+ " request</error></root>";

			if (null == xmlIn) {

				return xmlOut;
			}

			xmlIn = xmlIn.trim();

			if (rLogger.finerActive()) {
				rLogger.finer("3502017: A new request received to InformPoint:"
						+ xmlIn);
			}

			// load a JDOM object to present the xml
			SAXBuilder builder = new SAXBuilder();
			// These three settings stop the parser from fetching external entities or an external
			// DTD, so only the supplied text is read.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The trimmed text is encoded as UTF-8 bytes before parsing.
			Document xmlDoc = builder.build(new ByteArrayInputStream(xmlIn.getBytes("UTF-8")));

			Element xmlRootElement = xmlDoc.getRootElement();

			Element xmlRequestElement = xmlRootElement.getChild("request");

			// Without a request element the generic error is returned and message 3502018 is
			// logged with the input.
			if (null == xmlRequestElement) {
				rLogger.log(2, "3502018",
						new Object[] { xmlIn });
				return xmlOut;
			}

			//a request may carry a faked id instead of its real id
			int RequestId = 0; 

			// Only a faked_id of exactly "101" is taken. A missing attribute makes getAttribute
			// return null, and the resulting exception is swallowed, leaving 0 so the id attribute
			// is read instead. A missing or non-numeric id throws and falls to the outer catch.
			try {
				String requestIdStr = xmlRequestElement.getAttribute("faked_id")
						.getValue();
				if (requestIdStr.equals("101")) {
					RequestId = 101;
				}
			} catch (Exception exeb) {
			}
			
			if (RequestId == 0) {
				RequestId = xmlRequestElement.getAttribute("id").getIntValue();
			}

			switch (RequestId) {
			case 101:
				// node_id may come back null when absent, whereas a missing indicator_id throws
				// and yields the generic error.
				String nodeId = xmlRequestElement
						.getAttributeValue("node_id");
				String indicatorId = xmlRequestElement.getAttribute("indicator_id").getValue();

				int errorCode = handleResampleIndicator(nodeId, indicatorId);

				xmlOut = XmlMessage.resampleReplyXml(nodeId, indicatorId,
						errorCode);
				break;
			case 111:
				indicatorId = xmlRequestElement.getAttribute(
						"indicator_id").getValue();

				errorCode = handleDeleteIndicator(indicatorId);

				xmlOut = XmlMessage.deleteIndicatorReplyXml(errorCode);
				break;
			case 113:

				nodeId = xmlRequestElement
						.getAttributeValue("node_id");
				indicatorId = xmlRequestElement.getAttribute(
						"indicator_id").getValue();

				errorCode = handleAddIndicator(nodeId, indicatorId,
						xmlRequestElement);

				xmlOut = XmlMessage.createAddIndicatorReplyXml(errorCode);
				break;
			case 118:

				nodeId = xmlRequestElement
						.getAttributeValue("node_id");
				indicatorId = xmlRequestElement.getAttribute(
						"indicator_id").getValue();

				errorCode = handleUpdateIndicatorSettings(nodeId, indicatorId,
						xmlRequestElement);

				xmlOut = XmlMessage.updateSettingsReplyXml(errorCode);

				break;
			case 2000:
				if (rLogger.finerActive()) {
					rLogger
							.finer("3502020: The stop of the InformPoint operated through the Requester (TcpServ) and NOT from the StopPoint");
				}
				// Passes true for sysExit to the point controller.
				errorCode = handleStopPoint(true);

				xmlOut = XmlMessage.stopReplyXml(errorCode);
				break;
			case 3000:
				errorCode = handleIsPointAlive();

				xmlOut = XmlMessage.keepAliveReplyXml(errorCode);
				if (rLogger.finerActive()) {
					rLogger.finer("3502019: response to keep alive request:"
							+ xmlOut);
				}
				break;
			case 4000:

				String initErrorCode = "0";
				String description = "no error";
				// An InitSyncException supplies the reply's code and description, for example
				// "801" when the requester is disabled; otherwise "0" and "no error" are sent.
				try {
					handleInitSync();
				}// try
				catch (InitSyncException isExcp) {
					initErrorCode = isExcp.getErrorCode();
					description = isExcp.getDescription();
				}// catch

				xmlOut = XmlMessage.initSyncReplyXml(initErrorCode, description);
				break;

			case 4004:
				if (rLogger.finerActive()) {
					rLogger.finer("3502021: Planned downtime update notification has been received through the Requester");
				}
				String PDTErrorCode = "0";
				String PDTDescription = "no error";
				// Checked here because handlePDTUpdateMotification has no enabled check of its
				// own; the disabled case replies with code "901".
				if (false == isRequesterEnabled()) {
					if(rLogger.finerActive()){
						rLogger.finer("3502022: Requester is disabled. PDT update notification "+
							"request will not be activated.");									
					}
					PDTErrorCode = "901";
					PDTDescription = "InfromPoint's Requester is disabled";
				} else {
					// handle request
					handlePDTUpdateMotification();
				}
				// return the reply to the sender
				xmlOut = XmlMessage.updatePDTNotificationReplyXml(PDTErrorCode,
						PDTDescription);
				break;

			case 6006:
				errorCode = handleResampleAsStartup();

				xmlOut = XmlMessage.resampleAsStartupXml(errorCode);
				break;
			// Unknown ids are logged with the input, and the generic error stays in xmlOut.
			default:
				rLogger.log(2, "3502023", new Object[] {
						new Integer(RequestId), xmlIn });
				break;
			}

		} catch (Exception rsexcp) {
			// Any parsing or handling exception is logged with the input; the reply is then
			// whatever xmlOut holds, which is the generic error unless a case had already built
			// its reply.
			rLogger.log(2, "3502024", new Object[] { xmlIn },
					rsexcp);
		}

		return xmlOut;
	}

	public void setEnabled(boolean value) {
		isEnabled = value;
	}

	public boolean isRequesterEnabled() {

		// Logs only when finer logging is on; the flag is returned either way.
		if ((false == isEnabled) && (rLogger.finerActive())) {
			rLogger.finer("3502025: The requester is disabled");
		}
		return isEnabled;

	}

	/**
	 * Returns 1 when disabled, 0 when keepAliveRequest returns 0, and 7 for any other status.
	 */
	public int handleIsPointAlive() {
		
		if (rLogger.finerActive()) {
			rLogger.finer("3502026: Handle is point alive was called");
		}

		if (false == isRequesterEnabled()) {
			if (rLogger.finerActive()) {
				rLogger.finer("3502027: Requester is disabled");
			}
			return 1;
		}

		
		int status = m_pointController.keepAliveRequest();

		
		if (status == 0) // no problem
		{
			return 0;
		}
		else {
			return 7;
		}
	}

	/**
	 * Returns 1 when disabled; otherwise it asks the point controller to shut down and returns 0
	 * whatever the outcome.
	 */
	public int handleStopPoint(boolean sysExit) {
		if (rLogger.finerActive()) {
			rLogger.finer("3502028: Handle stop point was called");
		}

		if (false == isRequesterEnabled()) {
			if (rLogger.finerActive()) {
				rLogger.finer("3502029: Requester is disabled");
			}
			return 1;
		}

		m_pointController.pointShutdown(sysExit);
		return 0;
	}

	/**
	 * Returns 1 when disabled, 2 when the sampler manager reports the deletion failed, else 0.
	 */
	public int handleDeleteIndicator(String indicatorId) {
		if (rLogger.finerActive()) {
			rLogger.finer("3502030: Delete Indicator was called");
		}

		if (false == isRequesterEnabled()) {
			if (rLogger.finerActive()) {
				rLogger.finer("3502031: Requester is disabled");
			}
			return 1;
		}

		boolean status = m_samplerManager.deleteIndicator(indicatorId);

		if (false == status)
			return 2;
		else
			return 0;
	}

	/**
	 * Returns 1 when disabled, 3 when the sampler manager rejects the addition, else 0; the whole
	 * request element is passed on.
	 */
	public int handleAddIndicator(String nodeId, String indicatorId, Element xmlRequestElement) {
		if (rLogger.finerActive()) {
			rLogger.finer("3502032: Add Indicator was called");
		}

		if (false == isRequesterEnabled()) {
			if (rLogger.finerActive()) {
				rLogger.finer("3502033: Requester is disabled");
			}
			return 1;
		}

		boolean status = m_samplerManager.addIndicator(nodeId, indicatorId, xmlRequestElement);
		if (false == status)
			return 3;
		else
			return 0;
	}

	/**
	 * Returns 1 when disabled, 4 when the sampler manager reports the update failed, else 0.
	 */
	public int handleUpdateIndicatorSettings(String nodeId,
			String indicatorId, Element xmlRequestElement) {
		if (rLogger.finerActive()) {
			rLogger.finer("3502034: Update Indicator settings was called");
		}

		if (false == isRequesterEnabled()) {
			if (rLogger.finerActive()) {
				rLogger.finer("3502035: Requester is disabled");
			}
			return 1;
		}

		boolean status = m_samplerManager.updateIndicatorSettings(nodeId,
				indicatorId, xmlRequestElement);

		if (false == status)
			return 4;
		else
			return 0;
	}
	
	
	/**
	 * Returns 1 when disabled, 5 when resampling fails, else 0.
	 */
	public int handleResampleIndicator(String nodeId, String indicatorId) {
		if (rLogger.finerActive()) {
			rLogger.finer("3502036: Resample Indicator was called");
		}

		if (false == isRequesterEnabled()) {
			if (rLogger.finerActive()) {
				rLogger.finer("3502037: Requester is disabled");
			}
			return 1;
		}

		boolean status = m_samplerManager.resampleIndicator(nodeId, indicatorId);

		if (false == status)
			return 5;
		else
			return 0;
	}

	/**
	 * Returns 1 when disabled, 6 when the startup resample fails, else 0.
	 */
	public int handleResampleAsStartup() {
		if (rLogger.finerActive()) {
			rLogger.finer("3502038: Resample as startup was called");
		}

		if (false == isRequesterEnabled()) {
			if (rLogger.finerActive()) {
				rLogger.finer("3502039: Requester is disabled");
			}
			return 1;
		}

		boolean status = m_samplerManager.resampleAsStartup();
		if (false == status)
			return 6;
		else
			return 0;
	}

	/**
	 * getResponse does not dispatch to this method; the disabled state is signalled by an
	 * RBDException with code "701".
	 */
	public void handleResampleByDemand(NodeKey key,
			String metricUniqueName) throws RBDException {

		if (rLogger.finerActive()) {
			rLogger.finer("3502040: Resample By Demand for metric "
					+ metricUniqueName + " was called");
		}

		if (false == isRequesterEnabled()) {
			if (rLogger.finerActive()) {
				rLogger.finer("3502041: Requester is disabled. RBD request "+
						"for metric " + metricUniqueName + " will not be activated.");
			}
			throw new RBDException("701",
					"InfromPoint's Requester is disabled.");
		}

		m_samplerManager.resampleByDemand(key, metricUniqueName);

	}

	/**
	 * Throws InitSyncException "801" when disabled; otherwise it delegates to the point
	 * controller's initSync.
	 */
	public void handleInitSync() throws InitSyncException {
		if (rLogger.finerActive()) {
			rLogger.finer("3502042: Handle sync request is called");
		}

		if (false == isRequesterEnabled()) {
			if (rLogger.finerActive()) {
				rLogger.finer("3502043: Requester is disabled. init sync "+
						"request will not be activated.");
			}
			throw new InitSyncException(
					"801",
					"InfromPoint's Requester is disabled.");
		}

		m_pointController.initSync();

	}
	
	/**
	 * Delegates without checking the enabled flag; getResponse makes that check before calling it.
	 */
	public void handlePDTUpdateMotification() {
		m_samplerManager.notifyPDTUpdate();
	}
}// Requester
