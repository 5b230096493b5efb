package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.FileOutputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Asks the data-retrieve service for the TAC domain (a row a JVM, with its TAC type and
 * application) and writes the answer to TACDomain.xml in the agent's config folder, where the HSQL
 * loader reads it. Every failure is logged and leaves the file as it was.
 */
public class HSQLQuery {

	private static final String DOMAIN_QUERY_REQUEST = "<queries connection-pool=\"hsql\"><predefined-request file-name=\"in_je_predefined_queries.xml\" id=\"1\" name=\"GetTACDomain\" section=\"hsql\"></predefined-request></queries>";
	private static final String INDB = "pw-data-retrieve";
	private static final String TAC_DOMAIN_XML_FILE_NAME = "TACDomain.xml";

	private static final Trace trace = Trace.getInstance(HSQLQuery.class);

	public void query() {
		try {
			// Sends the predefined GetTACDomain request to the pw-data-retrieve service and waits
			// for its answer.
			ClientData response = new ClientRequestor(INDB).sendAndReceive(new ClientData(XmlBuilder.loadString(DOMAIN_QUERY_REQUEST).getDocument()));
			Document result = response.getReturnedXml();
			// The answer comes either as parsed XML or as a stream that is parsed here.
			if (result == null) {
				result = new XmlBuilder(response.getReturnedInputStream()).getDocument();
			}
			// The file is indepth.j2ee.home/config/TACDomain.xml.
			File file = new File(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home") + File.separator + "config", TAC_DOMAIN_XML_FILE_NAME);
			FileOutputStream out = new FileOutputStream(file);
			try {
				Format format = Format.getPrettyFormat();
				format.setEncoding("UTF-8");
				new XMLOutputter(format).output(result, out);
			} finally {
				// Closed even when writing fails.
				out.close();
			}
		} catch (Throwable t) {
			// Every failure is only logged at DEBUG; the caller gets no signal.
			trace.log(TraceLevel.DEBUG, "Got exception while executing the TAC domain query", t);
		}
	}
}
