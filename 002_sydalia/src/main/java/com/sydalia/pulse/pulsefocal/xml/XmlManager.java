package com.sydalia.pulse.pulsefocal.xml;

import com.sydalia.alerts.settings.handlers.AlertsGUIServer;
import com.sydalia.alerts.settings.proxy.ProxyMessageFactory;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.Bulk;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.data.Query;
import com.sydalia.pulse.pulsefocal.inform.InformController;
import com.sydalia.pulse.pulsefocal.logic.LogicController;
import com.sydalia.pulse.pulsefocal.logic.Nodes;
import com.sydalia.pulse.pulsefocal.logic.RequestHandler;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.xml.parser.v2.XMLDocument;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Handles one message of an InformPoint: the requests under its root, each answered in one
 * response document. 21 starts a node with its metrics and answers them, 22 reports a sample, 39 tells that
 * the point shut down, 210 names a node of the point's sync report and 211 ends that report (answered
 * as 210); any other request is answered with an error. A message of the GUI (the alerts settings
 * that the main forwards) goes to the alerts settings' own handlers; the nodes take the actions
 * that it forwards (115) once they are stored, and drop the metric that it deletes (111).
 */
public class XmlManager
{
	public static final int INIT_NODE_REQUEST = 21;
	public static final int SAMPLE_REQUEST = 22;
	public static final int POINT_SHUT_DOWN_REQUEST = 39;
	public static final int NODES_REPORT_REQUEST = 210;
	public static final int NODES_REPORT_END_REQUEST = 211;

	/** An item's columns: name, value, alert, nine more names, then up to 24 breakdown values. */
	private static final int ITEM_COLUMNS = 12 + 24;

	private AlertsXmlBuilder m_builder = new AlertsXmlBuilder();

	public void run(ServerClassDataInterface data) throws Exception
	{
		Document request = data.getXml();
		// A GUI message goes only to the alerts settings' handlers, and this method returns before
		// any of its requests is handled here.
		if (request != null && "GUI".equals(request.getRootElement().getAttributeValue("name")))
		{
			// the alerts settings that the main forwards (ProxyDistributor) are taken as the main takes the GUI's
			new AlertsGUIServer().serverClassFunction(data);
			// Only the first request of a forwarded message is looked at. It is read after the
			// handlers ran, so the actions stored by then are the ones reloaded.
			Element forwarded = request.getRootElement().getChild("request");
			if (ProxyMessageFactory.ACTIONS_REQUEST_ID.equals(forwarded.getAttributeValue("id")))
				reloadActions(forwarded);
			else if ("111".equals(forwarded.getAttributeValue("id")))
				deleteMetric(forwarded.getAttributeValue("indicator_id"));
			return;
		}
		if (request != null)
		{
			// A request that came as a document is answered as a document.
			data.putXml(handle(request));
			return;
		}
		// an InformPoint sends its requests as a stream and reads the answer from the stream
		String xmlIn = Util.readDataStream(data).trim();
		// The input is trimmed first, because blanks before the XML declaration make the parse
		// fail. Both directions use UTF-8.
		Document response = handle(new SAXBuilder().build(new ByteArrayInputStream(xmlIn.getBytes("UTF-8"))));
		data.getOutputStream().write(new XMLOutputter().outputString(response).getBytes("UTF-8"));
	}

	public Document handle(Document request) throws Exception
	{
		XMLDocument outDoc = new XMLDocument();
		// This is the answer's root; each request adds its part under it.
		outDoc.appendChild(outDoc.createElement("root"));
		List<?> requests = request.getRootElement().getChildren("request");
		// Samples are collected and sent in one bulk after the loop, so a message with many
		// samples gets one queue entry and one answer.
		List<Elements> samples = new java.util.ArrayList<Elements>();
		boolean urgent = false;
		for (Iterator<?> iter = requests.iterator(); iter.hasNext(); )
		{
			Element xmlRequest = (Element) iter.next();
			Elements element = toElements(xmlRequest);
			// The id and the elements are read outside the try. A missing or non-numeric id, or an
			// item without number-of-item-names, fails the whole message instead of giving that
			// request an error answer.
			int id = Integer.parseInt(xmlRequest.getAttributeValue("id"));
			try
			{
				switch (id)
				{
				case INIT_NODE_REQUEST:
					initNode(outDoc, element, xmlRequest);
					break;
				case SAMPLE_REQUEST:
					samples.add(element);
					// One urgent sample makes the whole bulk urgent.
					urgent |= "Y".equalsIgnoreCase(element.is_urgent);
					break;
				case POINT_SHUT_DOWN_REQUEST:
					// The point's nodes are looked up before its shutdown is started.
					InformController.pointsManager.activateShutDownRequest(element.installation_id,
							InformController.pointsManager.getNodes(element.installation_id));
					m_builder.stopResponse(outDoc, id);
					break;
				case NODES_REPORT_REQUEST:
					// A reported node is only recorded here; the answer comes with the end
					// request, 211.
					InformController.pointsManager.initNode(element.node_id, xmlRequest.getAttributeValue("point_installation_id"));
					break;
				case NODES_REPORT_END_REQUEST:
					// The end is answered under 210, the id of the report's node requests.
					m_builder.response(outDoc, NODES_REPORT_REQUEST);
					break;
				default:
					// The error replaces the whole answer document, dropping what earlier requests
					// added; later requests add to the error document.
					outDoc = m_builder.xmlErr(id, "Unknown request id " + id);
				}
			}
			catch (Exception e)
			{
				// Logged only at finer; the point learns of the failure from the error answer.
				FocalController.rLogger.finer("Error handling request " + id, e);
				outDoc = m_builder.xmlErr(id, e);
			}
		}
		if (!samples.isEmpty())
		{
			Bulk bulk = new Bulk(urgent);
			bulk.addAll(samples);
			// False when the reports queue takes no more, and then the answer is QUEUE_FULL
			// instead of OK. Only the installation of the first sample is named.
			boolean added = LogicController.getReportsHandler().addReports(bulk, urgent);
			m_builder.sampleEntered(outDoc, SAMPLE_REQUEST, added ? "OK" : "QUEUE_FULL", samples.get(0).installation_id);
		}
		return toJdom(outDoc);
	}

	/**
	 * The node's point learns of it; the answer lists the node's metrics, which the node then holds,
	 * each with the request's attributes, its settings and its stored actions.
	 */
	private void initNode(XMLDocument outDoc, Elements element, Element xmlRequest) throws Exception
	{
		// The point learns of the node before its metrics are read.
		InformController.pointsManager.initNode(element.node_id, xmlRequest.getAttributeValue("point_installation_id"));
		Connection con = DataController.getConnection();
		try
		{
			Query query = new Query(INIT_NODE_REQUEST);
			// One statement serves both runs of the query below.
			PreparedStatement stmt = query.prepareQuery(con);
			// The query runs twice: once for the metric list in the answer, and once to build the
			// metrics the node holds. The node is added between the two runs, before any of its
			// metrics.
			m_builder.initKm(outDoc, INIT_NODE_REQUEST, query.processQuery(con, stmt, element), element.node_id);
			Nodes.addNode(element);
			ResultSet rs = query.processQuery(con, stmt, element);
			while (rs.next())
			{
				// Each metric starts from the request's attributes and items. Then the row's
				// columns, by their lower-case names, overwrite fields of the same name.
				Elements metric = toElements(xmlRequest);
				for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++)
					set(metric, EnhancedString.lower(rs.getMetaData().getColumnName(j)), rs.getString(j));
				// Actions are loaded before the metric is added, so the node never holds it
				// without them.
				new RequestHandler().loadActions(con, metric);
				Nodes.addNewMetric(metric);
			}
			stmt.close();
		}
		finally
		{
			// The connection is returned even when the query fails; the failure goes on to handle,
			// which answers with an error.
			DataController.freeConnection(con);
		}
	}

	/** The nodes that sample the metric of a forwarded request 115 on its instances take the metric's actions, stored by now, again. */
	private static void reloadActions(Element request)
	{
		try
		{
			// Failures are only logged, because the GUI's message has already been handled and
			// gets no error from here.
			Connection con = DataController.getConnection();
			try
			{
				// instance_id is a comma-separated list, such as "3,7" for two instances. No
				// blanks are trimmed, and each instance is looked up on its own.
				for (String instanceId : request.getAttributeValue("instance_id").split(","))
				{
					Elements metric = new Elements();
					metric.instance_id = instanceId;
					metric.indicator_id = request.getAttributeValue("indicator_id");
					metric.node_id = Nodes.getNodeIdByInstanceAndMetric(instanceId, metric.indicator_id);
					// An instance on which no node samples the metric is skipped.
					if (metric.node_id != null)
					{
						new RequestHandler().loadActions(con, metric);
						Nodes.updateMetric(metric);
					}
				}
			}
			finally
			{
				DataController.freeConnection(con);
			}
		}
		catch (Exception e)
		{
			FocalController.rLogger.finer("Error loading the actions of metric " + request.getAttributeValue("indicator_id"), e);
		}
	}

	/** The nodes that hold the metric, which the main deleted, drop it. */
	private static void deleteMetric(String metricId)
	{
		// The loop runs over a copy of the node ids, so the node map can change while it runs.
		for (String nodeId : new ArrayList<String>(Nodes.nodesList.keySet()))
		{
			Elements metric = new Elements();
			metric.node_id = nodeId;
			metric.indicator_id = metricId;
			// Every node is asked, whether or not it holds the metric.
			Nodes.deleteMetric(metric);
		}
	}

	/**
	 * The request's attributes, each in the field of its name (sample_range_start_time in
	 * sample_range_start, point_installation_id in installation_id), and its items: name, value and alert in columns 0 to 2,
	 * the further item names from column 3.
	 */
	static Elements toElements(Element xmlRequest)
	{
		Elements element = new Elements();
		for (Iterator<?> iter = xmlRequest.getAttributes().iterator(); iter.hasNext(); )
		{
			Attribute attribute = (Attribute) iter.next();
			String name = attribute.getName();
			if (name.startsWith("sample_range_") && name.endsWith("_time"))
				name = name.substring(0, name.length() - "_time".length());
			set(element, name, attribute.getValue());
		}
		List<?> items = xmlRequest.getChildren("item");
		// Every row has all 36 columns, whatever the item uses; columns it does not use stay null.
		element.items = new String[items.size()][ITEM_COLUMNS];
		for (int i = 0; i < items.size(); i++)
		{
			Element item = (Element) items.get(i);
			element.items[i][0] = item.getChildText("item-name");
			element.items[i][1] = item.getAttributeValue("value");
			element.items[i][2] = item.getAttributeValue("alert");
			// Each item sets the element's count again, so the count of the last item is the one
			// kept.
			int names = Integer.parseInt(item.getAttributeValue("number-of-item-names"));
			element.num_of_item_names = String.valueOf(names);
			// Name n goes in column n + 1: item-name2 in column 3, up to item-name10 in column 11.
			// A higher count writes into the breakdown columns, and a count of 35 or more throws
			// ArrayIndexOutOfBoundsException.
			for (int n = 2; n <= names; n++)
				element.items[i][n + 1] = item.getChildText("item-name" + n);
		}
		return element;
	}

	/** The element's field of that name, else its value of that name (Elements.setElement). */
	private static void set(Elements element, String name, String value)
	{
		try
		{
			// getField finds only public fields. Any other name, or a field that does not take a
			// String, falls through to setElement.
			Elements.class.getField(name).set(element, value);
		}
		catch (Exception e)
		{
			element.setElement(name, value);
		}
	}

	private static Document toJdom(XMLDocument outDoc) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The Oracle document is printed and parsed again, because callers take a JDOM document.
		outDoc.print(out);
		return new SAXBuilder().build(new ByteArrayInputStream(out.toByteArray()));
	}
}
