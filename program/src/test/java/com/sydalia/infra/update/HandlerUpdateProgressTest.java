package com.sydalia.infra.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The update screens' progress requests, sent to the main's listener as the GUI sends them, each
 * user in a session of its own.
 */
class HandlerUpdateProgressTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/** children: name, text ...; the request goes to the main, as the GUI's do. */
	private static Element ask(String userId, String type, String... children) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", type);
		request.addContent(new Element("login-user-id").setText(userId)).addContent(new Element("session-id").setText("update-" + userId));
		for (int i = 0; i < children.length; i += 2) {
			request.addContent(new Element(children[i]).setText(children[i + 1]));
		}
		ClientData answer = new ClientRequestor(HandlerUpdateProgress.SERVICE_ID, "/main").sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
		return answer.getReturnedXml().getRootElement().getChild("response");
	}

	@Test
	void refusesToInstallTheUpdatesToAUserWithoutInstallRights() throws Exception {
		assertNull(ask("2", "update-select-mode", "mode", "TYPICAL", "setup-client-machine", "localhost").getChild("error")); // the guest
		Element answer = ask("2", "install-update");
		// the install runs on in the session's progress thread, which the GUI polls
		for (int i = 0; i < 100 && answer.getChild("error") == null; i++) {
			Thread.sleep(100);
			answer = ask("2", "__progress");
		}
		assertEquals("17859", answer.getChild("error").getChildText("code"));
	}
}
