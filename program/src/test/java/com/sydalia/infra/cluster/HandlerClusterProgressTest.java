/*
 * Sends cluster requests straight to the focal point's listener and checks its answers on the seed
 * data's two stand-alone Oracle instances. Each test starts its own RunningListener in a temporary
 * root and stops it in a finally block. The helpers build a request XML holding a fixed user id
 * and session id, send it through ClientRequestor to one of the cluster services and return the
 * response element, so a test checks for an error child or reads the fields it expects. One helper
 * reads IN_CLUSTER_SERVERS directly to see what an edit stored.
 */
package com.sydalia.infra.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sydalia.infra.generator.Utils;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Path;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cluster requests as the focal point's listener serves them, on the two stand-alone Oracle
 * instances of the seed data (60 and 61, each in a cluster of its own id).
 */
class HandlerClusterProgressTest {

	@TempDir
	Path root;

	/**
	 * Wraps one request of the given type in a requests document. The children come as name/value
	 * pairs, so an odd count throws when the last name has no value. Returns the first response
	 * child of the answer.
	 */
	private static Element askService(RunningListener listener, String service, String type, String... children) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", type);
		request.addContent(new Element("login-user-id").setText("3"));
		request.addContent(new Element("session-id").setText("cluster-test"));
		for (int i = 0; i < children.length; i += 2) {
			request.addContent(new Element(children[i]).setText(children[i + 1]));
		}
		ClientData answer = new ClientRequestor(service, "localhost", listener.port)
				.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
		return answer.getReturnedXml().getRootElement().getChild("response");
	}

	/**
	 * Sends to the cluster progress service, which most of the requests here use.
	 */
	private static Element ask(RunningListener listener, String type, String... children) throws Exception {
		return askService(listener, HandlerClusterProgress.SERVICE_ID, type, children);
	}

	/**
	 * Returns the error code of a load-cluster answer; it throws if the answer has no error child,
	 * so call it only where the load is expected to fail.
	 */
	private static String errorLoading(RunningListener listener, String clusterId) throws Exception {
		return ask(listener, "load-cluster", "cluster-id", clusterId).getChild("error").getChildText("code");
	}

	@Test
	void joinsStandAloneInstancesIntoANewCluster() throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// Instances 60 and 61 join a new cluster named SALES_RAC without any error.
			assertNull(ask(listener, "add-cluster", "cluster-name", "SALES_RAC", "instance-id", "60", "instance-id", "61").getChild("error"));
			// the stand-alone clusters left empty are gone
			assertEquals("23000", errorLoading(listener, "60"));
			// Both former clusters now answer load-cluster with error code 23000.
			assertEquals("23000", errorLoading(listener, "61"));
			// A second cluster under a name already taken fails with code 17908, and that name
			// comes back as the error's parameter.
			Element taken = ask(listener, "add-cluster", "cluster-name", "SALES_RAC", "instance-id", "60").getChild("error");
			assertEquals("17908", taken.getChildText("code"));
			assertEquals("SALES_RAC", taken.getChild("parameters").getChild("parameter").getAttributeValue("value"));
		} finally {
			listener.stop();
		}
	}

	/** The cluster being edited (load-cluster) shows which instances of its database it holds (in-cluster-streaming). */
	@Test
	void listsTheInstancesOfTheLoadedClustersDatabase() throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// Loading cluster 60 yields database id 4242, which the next request uses.
			assertEquals("4242", ask(listener, "load-cluster", "cluster-id", "60").getChild("root").getChild("rowset").getChild("row").getChildText("id"));
			// The request is built by hand because this streaming service's answer is parsed from
			// its input stream rather than from getReturnedXml.
			Element request = new Element("request").setAttribute("id", "1").setAttribute("type", "get-instances-per-database");
			for (String[] child : new String[][] {{"login-user-id", "3"}, {"session-id", "cluster-test"}, {"id", "4242"}, {"name", "SALES"}}) {
				request.addContent(new Element(child[0]).setText(child[1]));
			}
			ClientData answer = new ClientRequestor(HandlerClusterStreaming.SERVICE_ID, "localhost", listener.port)
					.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
			StringBuilder instances = new StringBuilder();
			for (Object row : new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("response").getChild("rowset")
					.getChildren("row")) {
				instances.append(((Element) row).getChildText("name")).append(' ').append(((Element) row).getChildText("is-selected")).append(' ');
			}
			// Each row appends its name, flag and a space, so the expected text ends with a space;
			// only SALES1 is held by cluster 60.
			assertEquals("SALES1 true SALES2 false ", instances.toString());
		} finally {
			listener.stop();
		}
	}

	/**
	 * In the edit of the seed's web cluster (get-cluster-instance), a server added to the cluster is
	 * stored once however often it is added, and a removal takes it out.
	 */
	@Test
	void storesTheServersAddedToTheEditedCluster() throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// get-cluster-instance in cluster-edit mode opens cluster 50 for editing, and the
			// update-cluster-server calls below act on that cluster.
			assertEquals("50", askService(listener, HandlerClusterSimple.SERVICE_ID, "get-cluster-instance", "cluster-id", "50", "cluster-mode",
					"cluster-edit", "setup-client-machine", "localhost").getChildText("instance-id"));
			assertNull(ask(listener, "update-cluster-server", "server-id", "1", "add-to-cluster", "true").getChild("error"));
			// Adding the same server a second time must not store a second row.
			assertNull(ask(listener, "update-cluster-server", "server-id", "1", "add-to-cluster", "true").getChild("error"));
			assertEquals("1", clusterServers("50"));
			assertNull(ask(listener, "update-cluster-server", "server-id", "1", "add-to-cluster", "false").getChild("error"));
			assertEquals("", clusterServers("50"));
		} finally {
			listener.stop();
		}
	}

	/** The servers stored with the cluster, read from the listener's database. */
	private static String clusterServers(String clusterId) throws Exception {
		// The main-thread flag is set only for this query and reset in finally, so later code on
		// the test thread runs without it.
		MainThread.setMainThread(true);
		try {
			Element rows = Utils.updateQuery("select CS_SERVER from IN_CLUSTER_SERVERS where CS_CLUSTER = " + clusterId).getChild("rowset");
			StringBuilder servers = new StringBuilder();
			for (Object row : rows.getChildren("row")) {
				// Server ids are joined without a separator, so one server 1 gives "1" and no
				// servers give "".
				servers.append(((Element) row).getChildText("CS_SERVER"));
			}
			return servers.toString();
		} finally {
			MainThread.setMainThread(false);
		}
	}

	/** An edit moves the listed instances into the cluster; a delete gives each its own cluster again. */
	@Test
	void editsAClusterThenDeletesIt() throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// Instance 61 moves into cluster 60, so its own cluster is gone afterwards.
			assertNull(ask(listener, "edit-cluster", "cluster-id", "60", "instance-id", "60", "instance-id", "61").getChild("error"));
			assertEquals("23000", errorLoading(listener, "61"));
			assertEquals("SALES", ask(listener, "load-cluster", "cluster-id", "60").getChild("root").getChild("rowset").getChild("row")
					.getChildText("name"));
			// Deleting goes through the simple cluster service, not the progress service.
			assertNull(askService(listener, HandlerClusterSimple.SERVICE_ID, "delete-cluster", "cluster-id", "60").getChild("error"));
			assertEquals("23000", errorLoading(listener, "60"));
			// each instance stands alone again, so it may join a new cluster
			assertNull(ask(listener, "add-cluster", "cluster-name", "SALES_RAC", "instance-id", "61").getChild("error"));
		} finally {
			listener.stop();
		}
	}
}
