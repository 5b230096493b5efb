/*
 * Serves a request by reading all of its input and discarding it, then writing a fixed UTF-8 reply
 * chosen by the two constructor flags. With the publish flag set, the reply is "+SUCCESS" followed
 * by an empty publish-plug-in document, the shape PlugRequestResultPublish parses. Otherwise the
 * reply is "+OK" when ok is set, or else a "== done ==" line.
 */
package com.sydalia.infra.sdk.core.i3fp;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.streams.NullOutputStream;

import java.io.PrintStream;

public class PlugDummyResponse implements ServerClassInterface {


	private boolean m_publishXml;
	private boolean m_ok;

	public PlugDummyResponse(boolean publishXml, boolean ok) {

		m_publishXml = publishXml;
		m_ok = ok;
	}


	public void serverClassFunction(ServerClassDataInterface serverClassData)
	throws Exception {


		// throw away input:
		EnhancedInputStream stream = new EnhancedInputStream(serverClassData.getInputStream());
		// The whole request body is consumed before any reply line is written.
		stream.copyTo(new NullOutputStream());


		// return output:
		PrintStream out = new EnhancedOutputStream(serverClassData.getOutputStream()).getUtf8PrintStream();
		publish(out);
	}


	private void publish(PrintStream out) {

		// The publish flag is checked first, so with both flags true the XML reply is sent and ok
		// is ignored.
		if(m_publishXml) {

			// return empty publish:
			out.println("+SUCCESS");
			out.println("<publish-plug-in>");
			out.println("<file-transfer>");
			out.println("</file-transfer>");
			out.println("<messages>");
			out.println("</messages>");
			out.println("</publish-plug-in>");
		}else if(m_ok) {
			out.println("+OK");
		}else {

			// return old dummy:
			out.println("== done ==");
		}
	}

}
