package com.sydalia.javaperf.lib.aggregator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Turns an activity document of the .NET agent into a GlobalData. No file of this project shows
 * the agent's XML, so the names read here are this project's choice: the root element carries
 * the GlobalData header fields as attributes, for example
 * &lt;activity jvmName="app1" hostName="host" processId="42" vendor="NET" instanceID="7"
 * startTime="..." endTime="..." jvmStartupTime="..." aggInterval="..." configuredAggInterval="..."
 * availability="..." cpuUsage="..."/&gt;. Absent attributes keep GlobalData's defaults; the
 * performance tree stays empty.
 */
public class DotNetActivityConverter
{
	private final InputStream in;

	public DotNetActivityConverter(String xml) throws Exception
	{
		// The text reaches the parser as UTF-8 bytes.
		this(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	public DotNetActivityConverter(InputStream in)
	{
		this.in = in;
	}

	public GlobalData convert() throws Exception
	{
		// setFeature throws for a feature the parser does not know, so convert fails rather than
		// parse with that feature left on.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// external entities and DTDs are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The stream is not closed here; it stays the caller's.
		Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
		GlobalData gd = new GlobalData();
		// Each current value is passed as the default, so an absent attribute leaves GlobalData as
		// it was.
		gd.setJVMName(text(root, "jvmName", gd.getJVMName()));
		gd.setHostname(text(root, "hostName", gd.getHostname()));
		gd.setVendor(text(root, "vendor", gd.getVendor()));
		gd.setProcessId(text(root, "processId", gd.getProcessId()));
		gd.setInstanceID(text(root, "instanceID", gd.getInstanceID()));
		gd.setStartTime(number(root, "startTime", gd.getStartTime()));
		gd.setEndTime(number(root, "endTime", gd.getEndTime()));
		gd.setJvmStartupTime(number(root, "jvmStartupTime", gd.getJvmStartupTime()));
		gd.setAggInterval(number(root, "aggInterval", gd.getAggInterval()));
		gd.setConfiguredAggInterval(number(root, "configuredAggInterval", gd.getConfiguredAggInterval()));
		gd.setAvailability(number(root, "availability", gd.getAvailability()));
		// cpuUsage is set only when present. Like the numeric attributes, a present value that
		// does not parse throws NumberFormatException out of convert.
		if (root.hasAttribute("cpuUsage"))
			gd.setCPUUsage(Double.parseDouble(root.getAttribute("cpuUsage")));
		return gd;
	}

	private static String text(Element e, String name, String dflt)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
	}

	private static long number(Element e, String name, long dflt)
	{
		// Takes whole numbers only: "1500" gives 1500, "1.5" throws NumberFormatException.
		return e.hasAttribute(name) ? Long.parseLong(e.getAttribute(name)) : dflt;
	}
}
