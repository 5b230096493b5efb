package com.sydalia.infra.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sydalia.infra.generator.Utils;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.time.requests.RequestResyncServer;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * resync-server on the main's listener. The main's own server (the seed's localhost, server 3) is not
 * asked for its clock: its offset is 0, stored in its row; handing it on to the server's listener
 * (in-gmt-set, which no entry here serves) fails and is only logged.
 */
class HandlerTimeSimpleTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	@Test
	void storesTheOffsetOfTheMainsServer() throws Exception {
		// Request 1 of type resync-server, sent as user 1.
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", RequestResyncServer.REQUEST_TYPE);
		request.addContent(new Element("login-user-id").setText("1"));
		// localhost names the main's own server, row 3 in the seed, whose clock is not asked.
		request.addContent(new Element(RequestResyncServer.SERVER).setText("localhost"));
		Element response = new ClientRequestor(HandlerTimeSimple.SERVICE_ID, "localhost", listener.port)
				.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request)))).getReturnedXml().getRootElement()
				.getChild("response");
		// No error comes back even though handing the offset on to in-gmt-set fails, because that
		// failure is only logged.
		assertNull(response.getChild("error"));
		MainThread.setMainThread(true); // the check reads the main's database through the listener
		// The main-thread flag outlives this test, so it is reset in finally whatever the query
		// does.
		try {
			// The stored offset reads back as the text 0.
			assertEquals("0", Utils.selectQuery("select SERVER_TIME_DIFF from IN_SERVERS where SERVER_ID = 3"));
		} finally {
			MainThread.setMainThread(false);
		}
	}
}
