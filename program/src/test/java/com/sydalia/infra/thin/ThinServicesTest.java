/*
 * The tests talk to the class-wide listener in two ways. send writes raw UTF-8 text and reads the
 * whole reply back as text, for the consume and smartlink services, while the status and simple
 * handler exchange JDOM documents and read XML. One test works in-process on the
 * ThinActiveInstances singleton instead, so the key it records stays in that JVM-wide instance.
 */
package com.sydalia.infra.thin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.thin.core.server.consumer.ThinActiveInstances;
import com.sydalia.infra.thin.core.server.consumer.ThinConsumer;
import com.sydalia.infra.thin.requests.RequestThinConsume;
import com.sydalia.infra.thin.requests.RequestThinInformSmartlink;
import com.sydalia.infra.thin.requests.RequestThinStatus;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.InfraException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The thin client's services on the main's listener while its SSL listener is not started (the
 * focal point's full start runs it: ThinSslConsumeTest): the status, the consumer asked for queued
 * data, and the smartlink informer, which leaves out instances that are not remote J2EE instances.
 */
class ThinServicesTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/**
	 * Reads the reply a byte at a time until the stream ends, so answers of several lines, like
	 * the smartlink progress output, come back whole.
	 */
	private static String send(String service, String input) throws Exception {
		ClientData answer = new ClientRequestor(service, "localhost", listener.port)
				.sendAndReceive(new ClientData(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8))));
		InputStream in = answer.getReturnedInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int read = in.read(); read >= 0; read = in.read()) {
			out.write(read);
		}
		return out.toString("UTF-8");
	}

	@Test
	void reportsTheSslListenerNotStarted() throws Exception {
		// The status body is a placeholder dummy element; the reply holds a single child,
		// initialized, which is false while the SSL listener is down.
		Element status = new ClientRequestor(RequestThinStatus.SERVICE_ID, "localhost", listener.port)
				.sendAndReceive(new ClientData(new Document(new Element("dummy")))).getReturnedXml().getRootElement();
		assertEquals("false", status.getChildText("initialized"));
		assertEquals(1, status.getChildren().size());
		// The simple handler expects a requests wrapper holding request elements with an id, a
		// type, a login user and a session.
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", "get-ssl-status")
				.addContent(new Element("login-user-id").setText("3")).addContent(new Element("session-id").setText("thin"));
		Element response = new ClientRequestor(ThinHandlerSimple.SERVICE_ID, "localhost", listener.port)
				.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request)))).getReturnedXml().getRootElement();
		assertEquals("false", response.getChild("response").getChildText("is-ssl-running"));
	}

	@Test
	void answersEmptyWhenNoThinDataIsQueued() throws Exception {
		// The consume input is a time-out line followed by key lines; 100 with key1 and nothing
		// queued is answered with CODE_EMPTY as plain text.
		assertEquals(String.valueOf(RequestThinConsume.CODE_EMPTY), send(RequestThinConsume.SERVICE_ID, "100\nkey1\n"));
		// the first line is the time-out
		assertThrows(CommunicationException.class, () -> send(RequestThinConsume.SERVICE_ID, "soon\n"));
	}

	@Test
	void keepsTheHandledKeysForTheNextConsumeRequestWhenOneFails() throws Exception {
		// Records key2 as handled before the failing request, so the assertion below shows whether
		// the failure dropped it.
		ThinActiveInstances.getInstance().handled("key2");
		// the database holds no server 99 to send the request to
		assertThrows(InfraException.class, () -> new ThinConsumer().sendRequestForData(100, new DbServer(99, false)));
		// key2 is matched after a line break, as it stands on a line of its own in sendHandled's
		// text.
		assertTrue(ThinActiveInstances.getInstance().sendHandled().contains("\nkey2"));
	}

	@Test
	void informsNoSslListenerOfLocalInstances() throws Exception {
		// the seed's shop-jvm (2) is a Tomcat, not a remote J2EE instance
		assertEquals("+ PROGRESS\n+ 100 100\n", send(RequestThinInformSmartlink.SERVICE_ID, "<inform><source-proxy-id>1</source-proxy-id>"
				+ "<mode>ENVIRONMENT_SETTINGS</mode><free-parameters><instance-id>2</instance-id></free-parameters></inform>"));
		// nor does the Production environment (1) hold any
		assertEquals("+ PROGRESS\n+ 100 100\n", send(RequestThinInformSmartlink.SERVICE_ID, "<inform><source-proxy-id>1</source-proxy-id>"
				+ "<mode>ENVIRONMENT_UPDATE</mode><free-parameters><id>1</id></free-parameters></inform>"));
		// A mode other than the two environment ones makes the service fail, which reaches the
		// client as CommunicationException.
		assertThrows(CommunicationException.class, () -> send(RequestThinInformSmartlink.SERVICE_ID,
				"<inform><source-proxy-id>1</source-proxy-id><mode>OTHER</mode><free-parameters/></inform>"));
	}
}
