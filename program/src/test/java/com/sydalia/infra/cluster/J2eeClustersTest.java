package com.sydalia.infra.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * J2EE clusters on the main's listener. A second server, this-machine, is this machine reached at
 * localhost under another name, with a basic agent at the main's version: order-jvm runs stand-alone
 * there and on localhost; the cluster CART holds cart-jvm on this-machine and on app-host.
 */
class J2eeClustersTest {

	/**
	 * One listener and root serve the whole class, so the rows and registry files added below are
	 * there for every test.
	 */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	private static final String REGISTRY = "products/i3fp/registry/instances/j2ee/";

	/**
	 * Server 4 is given the listener's own port, so this-machine reaches this same listener
	 * through localhost. Cluster 72, CART, holds instance 72 on server 4 and instance 73 on server
	 * 2.
	 */
	@BeforeAll
	static void addTheInstances() throws Exception {
		// the database opens on the first query
		Files.write(listener.root.resolve("products/dbms/db/i3.script"), ("INSERT INTO IN_SERVERS VALUES(4,1,'this-machine','localhost',"
				+ listener.port + ",'T','T','F','F','T','F','F','F','.','Unix','Linux','5.15','x86_64')\n"
				+ "INSERT INTO IN_INSTALLATIONS VALUES(92,92,'INBA','IN',4,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
				+ "INSERT INTO IN_CLUSTERS VALUES(70,1,'localhost_order-jvm',NULL,NULL,'STANDALONE','JE')\n"
				+ "INSERT INTO IN_CLUSTERS VALUES(71,1,'this-machine_order-jvm',NULL,NULL,'STANDALONE','JE')\n"
				+ "INSERT INTO IN_CLUSTERS VALUES(72,1,'CART',NULL,NULL,'REAL','JE')\n"
				+ "INSERT INTO IN_INSTANCES VALUES(70,70,1,'order-jvm','JE',3,'Tomcat','T',70,NULL,NULL,'F','T',20,'','','','')\n"
				+ "INSERT INTO IN_INSTANCES VALUES(71,71,1,'order-jvm','JE',4,'Tomcat','T',71,NULL,NULL,'F','T',20,'','','','')\n"
				+ "INSERT INTO IN_INSTANCES VALUES(72,72,1,'cart-jvm','JE',4,'Tomcat','T',72,NULL,NULL,'F','T',20,'','','','')\n"
				+ "INSERT INTO IN_INSTANCES VALUES(73,73,1,'cart-jvm','JE',2,'Tomcat','T',72,NULL,NULL,'F','T',20,'','','','')\n"
				+ "INSERT INTO IN_INSTANCES_APPTIERS VALUES(71,3,'F')\n"
				+ "INSERT INTO IN_INSTANCES_APPTIERS VALUES(72,3,'F')\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		registry("localhost", "order-jvm", "<settings><real-instance-name>order1</real-instance-name></settings>");
		registry("this-machine", "order-jvm", "<settings><real-instance-name>order2</real-instance-name></settings>");
		registry("this-machine", "cart-jvm", "");
	}

	/**
	 * The extra settings go in before the closing tag is renamed: the rename turns every shop-jvm
	 * into the instance, after which "</shop-jvm>" no longer matches.
	 */
	private static void registry(String server, String instance, String settings) throws Exception {
		Path file = listener.root.resolve(REGISTRY + server + "/" + instance + ".xml");
		Files.createDirectories(file.getParent());
		// the setup settings of the seed's Tomcat instance shop-jvm
		String shop = new String(Files.readAllBytes(listener.root.resolve(REGISTRY + "app-host/shop-jvm.xml")), StandardCharsets.UTF_8);
		Files.write(file, shop.replace("</shop-jvm>", settings + "</shop-jvm>").replace("shop-jvm", instance).getBytes(StandardCharsets.UTF_8));
	}

	private static ClientData ask(String service, String type, String... children) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", type);
		request.addContent(new Element("login-user-id").setText("1"));
		for (int i = 0; i < children.length; i += 2) {
			request.addContent(new Element(children[i]).setText(children[i + 1]));
		}
		// Requests go to "/main" by alias rather than to a host and port.
		return new ClientRequestor(service, "/main").sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
	}

	private static Element clusterServers(String session) throws Exception {
		ClientData answer = ask(HandlerClusterStreaming.SERVICE_ID, "get-cluster-servers", "session-id", session);
		return new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("response");
	}

	/** The cluster edit opens its setup session on the cluster's first instance, then lists the cluster's servers in it. */
	@Test
	void listsTheServersOfTheClusterBeingEdited() throws Exception {
		// An unknown cluster, 99, is answered with code 17920.
		Element unknown = ask(HandlerClusterSimple.SERVICE_ID, "get-cluster-instance", "session-id", "edit-cart", "cluster-id", "99",
				"cluster-mode", "cluster-edit", "setup-client-machine", "localhost").getReturnedXml().getRootElement().getChild("response");
		assertEquals("17920", unknown.getChild("error").getChildText("code"));
		// no cluster is being edited in the session yet
		assertTrue(clusterServers("edit-cart").getChild("error").getChildText("description").contains("missing apptier process"));
		Element opened = ask(HandlerClusterSimple.SERVICE_ID, "get-cluster-instance", "session-id", "edit-cart", "cluster-id", "72",
				"cluster-mode", "cluster-edit", "setup-client-machine", "localhost").getReturnedXml().getRootElement().getChild("response");
		// The session opens on instance 72, CART's first instance, rather than on 73.
		assertEquals("72", opened.getChildText("instance-id"), opened.toString());
		StringBuilder servers = new StringBuilder();
		for (Object row : clusterServers("edit-cart").getChild("rowset").getChildren("row")) {
			servers.append(((Element) row).getChildText("server-id")).append(' ').append(((Element) row).getChildText("name")).append(' ');
		}
		// CART's servers are listed as this-machine (4) first, then app-host (2).
		assertEquals("4 this-machine 2 app-host ", servers.toString());
	}

	/**
	 * Stand-alone instances of one type on servers at the main's version pass the join's checks and
	 * keep their real names in the cluster's id pool; the cluster's install then needs the TPM focal
	 * up, an agent that is not among these programs. An instance already in a cluster is refused.
	 */
	@Test
	void joinsStandAloneInstancesUpToTheClustersInstall() throws Exception {
		// Instance 72 is cart-jvm, already in CART, so the whole join is refused with exit code 1.
		assertEquals(1, listener.cli(listener.root, "-action", "join-instances-to-cluster", "-proxy-alias", "main", "-instances-ids", "71,72",
				"-cluster-name", "ORDERS"));
		assertTrue(listener.output.contains("Instance cart-jvm on server this-machine cannot be part of a cluster."), listener.output);
		// These two pass the checks and fail only at the install, which needs the TP FocalPoint.
		assertEquals(1, listener.cli(listener.root, "-action", "join-instances-to-cluster", "-proxy-alias", "main", "-instances-ids", "70,71",
				"-template", "71", "-cluster-name", "ORDERS"));
		assertTrue(listener.output.contains("The TP FocalPoint is down."), listener.output);
		// The id pool, named after the technology and the cluster, is written before the install
		// fails.
		Element pool = new SAXBuilder().build(listener.root.resolve("products/i3fp/cluster/JE_ORDERS_ids.xml").toFile()).getRootElement();
		// The template instance 71 comes first; each id keeps the real name from its registry
		// settings.
		assertEquals("71 order2 70 order1 ", ids(pool));
	}

	private static String ids(Element pool) {
		StringBuilder ids = new StringBuilder();
		for (Object instance : pool.getChildren("instance")) {
			ids.append(((Element) instance).getAttributeValue("id")).append(' ').append(((Element) instance).getAttributeValue("name")).append(' ');
		}
		return ids.toString();
	}
}
