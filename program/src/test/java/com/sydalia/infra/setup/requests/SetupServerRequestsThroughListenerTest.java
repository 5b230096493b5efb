package com.sydalia.infra.setup.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.setup.SetupSimpleRequestsHandler;
import com.sydalia.infra.setup.requests.installers.RequestI3fpJavaListener;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Setup requests (in-setup-simple) that the focal point's listener serves by asking a server's
 * listener, here itself, through the stand-ins of its native services: its site configuration
 * (in-get-i3fp-data) and its data segment limit (in-ulimit).
 */
class SetupServerRequestsThroughListenerTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	private static Element send(String type, Element data) throws Exception {
		Requestor requestor = new Requestor(SetupSimpleRequestsHandler.SERVICE_ID, "localhost", listener.port);
		requestor.addRequest(type, data);
		requestor.sendRequests();
		return requestor.getFirstResponse();
	}

	private static Element locate(String server) throws Exception {
		return send(RequestLocateServer.REQUEST_TYPE, new Element("root").addContent(new Element("server").setText(server)));
	}

	/** The database holds the server as localhost, the local machine name of its listener's i3fp.xml. */
	@Test
	void locatesAServerByTheNameThatItsListenerGives() throws Exception {
		assertEquals("localhost", locate("127.0.0.1").getChildText("located-name"));
		assertNotNull(locate("no-such-host.invalid").getChild("not-located"));
	}

	/** The server's listener is the Java one already: once its limit is checked, the switch finds it answering as Java. */
	@Test
	void switchesAServersListenerToJavaOnceItsLimitIsChecked() throws Exception {
		Element server = new Element("root").addContent(new Element(RequestI3fpJavaListener.ELEMENT_SERVER_ID).setText("3"));
		Exception missing = assertThrows(PssInternalException.class, () -> send(RequestI3fpJavaListener.REQUEST_TYPE, (Element) server.clone()));
		assertTrue(missing.getMessage().contains(RequestI3fpJavaListener.ELEMENT_JAVA), missing.getMessage());
		server.addContent(new Element(RequestI3fpJavaListener.ELEMENT_JAVA).setText("true"));
		assertEquals(RequestI3fpJavaListener.REQUEST_TYPE, send(RequestI3fpJavaListener.REQUEST_TYPE, server).getAttributeValue("type"));
	}
}
