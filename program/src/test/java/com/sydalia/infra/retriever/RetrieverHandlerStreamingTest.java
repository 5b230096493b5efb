package com.sydalia.infra.retriever;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.retriever.core.RetrieverFactory;
import com.sydalia.infra.retriever.requests.RequestRetrieve;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The retriever's lists on the main's listener, from the seed: the applications, the instances of a
 * technology, and those of a technology in one application (ORCL alone of the Oracle instances is in
 * Test).
 */
class RetrieverHandlerStreamingTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/** The given column of each row that the query answers. children: name, text, ... */
	private static String retrieve(String column, String query, String... children) throws Exception {
		// Login user 1 is the user the retriever runs the query for.
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", RequestRetrieve.REQUEST_TYPE);
		request.addContent(new Element("login-user-id").setText("1"));
		request.addContent(new Element(RetrieverFactory.QUERY).setText(query));
		// children holds name and value pairs. An odd count throws on children[i + 1].
		for (int i = 0; i < children.length; i += 2) {
			request.addContent(new Element(children[i]).setText(children[i + 1]));
		}
		ClientData answer = new ClientRequestor(RetrieverHandlerStreaming.SERVICE_ID, "localhost", listener.port)
				.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
		StringBuilder values = new StringBuilder();
		for (Object row : new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("response").getChild("rowset")
				.getChildren("row")) {
			// Each value is followed by one space, so every expected string ends with a space,
			// e.g. "Production Test ".
			values.append(((Element) row).getChildText(column)).append(' ');
		}
		return values.toString();
	}

	@Test
	void listsTheSeedsApplicationsAndInstances() throws Exception {
		assertEquals("Production Test ", retrieve("APPLICATION_NAME", RetrieverFactory.APPLICATIONS));
		assertEquals("billing-jvm shop-jvm ", retrieve("INSTANCE_NAME", RetrieverFactory.INSTANCES, "technology", "JE"));
		// Application 2 narrows the Oracle instances to ORCL alone.
		assertEquals("ORCL ", retrieve("INSTANCE_NAME", RetrieverFactory.INSTANCES_IN_APPLICATION, "technology", "OR", "main-application-id", "2"));
	}
}
