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
 * (in-get-i3fp-data) and its data segment limit (in-ulimit); and those that an agent sends to the
 * main: the storage units that feed a database and the instances that it recommends. db-host runs
 * an Oracle symmetric collector; the storage unit EMC1 had id 77 before it was deleted.
 */
class SetupServerRequestsThroughListenerTest {

	/**
	 * EMC1 is seeded as the deleted storage unit with id 77, which a new report of the same unit
	 * must take back rather than get a fresh id.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass(
			"INSERT INTO IN_INSTALLATIONS VALUES(93,93,'ORSYC','OR',1,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_INSTANCES VALUES(94,77,1,'EMC1','ST',1,'EMC','T',NULL,NULL,NULL,'T','T',20,'','','','')\n"
			+ "INSERT INTO IN_APPTIERS VALUES(95,95,1,'Storage',1,1,0,'ST',4,'DB','F',1,1,'',0,0,'F')\n");

	/**
	 * One request per Requestor, so the first response is the answer to this request.
	 */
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
		// The loopback address is answered with the name the database holds; an unresolvable
		// .invalid host gives a not-located child, not an error.
		assertEquals("localhost", locate("127.0.0.1").getChildText("located-name"));
		assertNotNull(locate("no-such-host.invalid").getChild("not-located"));
	}

	/** The server's listener is the Java one already: once its limit is checked, the switch finds it answering as Java. */
	@Test
	void switchesAServersListenerToJavaOnceItsLimitIsChecked() throws Exception {
		Element server = new Element("root").addContent(new Element(RequestI3fpJavaListener.ELEMENT_SERVER_ID).setText("3"));
		// A copy is sent so that server can still take the java element and be sent again below.
		Exception missing = assertThrows(PssInternalException.class, () -> send(RequestI3fpJavaListener.REQUEST_TYPE, (Element) server.clone()));
		// Without the java element the request fails, and the message names that element.
		assertTrue(missing.getMessage().contains(RequestI3fpJavaListener.ELEMENT_JAVA), missing.getMessage());
		server.addContent(new Element(RequestI3fpJavaListener.ELEMENT_JAVA).setText("true"));
		// A served request is echoed back with its type attribute.
		assertEquals(RequestI3fpJavaListener.REQUEST_TYPE, send(RequestI3fpJavaListener.REQUEST_TYPE, server).getAttributeValue("type"));
	}

	/** A storage unit reported again gets back the id that it had before it was deleted. */
	@Test
	void aReportedStorageUnitTakesBackItsDeletedId() throws Exception {
		Element report = new Element("root").addContent(new Element(RequestStorage.ELEMENT_INSTANCE_ID).setText("1"))
				.addContent(new Element("install-only").setText("true")).addContent(new Element(RequestStorage.ELEMENT_EMC_UNIT).setText("EMC1"));
		send(RequestStorage.REQUEST_TYPE, report);
		// The live EMC1 row carries 77 again, so the report reused the deleted id instead of
		// allocating one.
		assertEquals("77", RunningListener.select("select INSTANCE_TID from IN_INSTANCES where INSTANCE_NAME = 'EMC1' and INSTANCE_DELETED = 'F'"));
	}

	/** shop-jvm recommends an Oracle instance that db-host runs: it is stored once, with its parameters. */
	@Test
	void storesARecommendedInstance() throws Exception {
		Element recommend = new Element(RequestRecommend.RECOMMEND).setAttribute("id", "7");
		String[] children = {RequestRecommend.SOURCE_INSTANCE_PROXY_ID, "2", RequestRecommend.RECOMMEND_REASON, "17001",
				RequestRecommend.RECOMMEND_SERVER, "db-host", RequestRecommend.RECOMMEND_NAME, "SALES3", RequestRecommend.RECOMMEND_TECHNOLOGY, "OR"};
		for (int i = 0; i < children.length; i += 2)
			recommend.addContent(new Element(children[i]).setText(children[i + 1]));
		// The parameters go with the recommendation, so the stored row can be checked for them
		// below.
		recommend.addContent(new Element("parameters").addContent(new Element("oracle-sid").setText("SALES3")));
		// The same recommendation is sent twice, and both sends must answer success.
		for (int i = 0; i < 2; i++)
			assertEquals("true", send(RequestRecommend.REQUEST_TYPE, new Element("root").addContent((Element) recommend.clone()))
					.getChild(RequestRecommend.RECOMMEND).getAttributeValue(RequestRecommend.SUCCESS));
		// Only one row after two sends: a repeated recommendation does not add a duplicate.
		assertEquals("1", RunningListener.select("select count(*) from IN_INSTALL_RECOMMENDS where RECOMMEND_INSTANCE = 'SALES3' and RECOMMEND_SOURCE = 2"));
		assertTrue(RunningListener.select("select RECOMMEND_PARAMETERS from IN_INSTALL_RECOMMENDS where RECOMMEND_INSTANCE = 'SALES3'").contains("SALES3"));
	}
}
