package com.sydalia.infra.virtualization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.infra.virtualization.requests.RequestDeleteVmServer;
import com.sydalia.infra.virtualization.requests.RequestVmReport;
import com.sydalia.infra.virtualization.requests.RequestVmReportAdd;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a virtual center's collector reports to the main (service in-virtualization-simple): its
 * servers (vm-report, the whole list; vm-report-add, new ones only), each of which gets a VM
 * instance that depends on the virtual center's instance (one no longer reported is left
 * unmonitored), and delete-server, which with the shipped setup settings leaves an action item for
 * the server's leftovers and refuses an empty list; with auto-remove-instances on it removes a
 * server that has an infrastructure installation, but not the focal point's. The collector itself
 * is not among these programs: the test sends its requests, for a VC instance as its install
 * leaves it in the database.
 */
class VmReportTest {

	/**
	 * Instance 80, the virtual center that every request names by instance-id. It is appended to
	 * the database script and must be in place before the first query opens the database.
	 */
	private static final String VIRTUAL_CENTER = "INSERT INTO IN_INSTANCES VALUES(80,80,1,'localhost','VC',3,'VMWARE','T',NULL,NULL,NULL,'F','T',20,'','','','')\n";

	/**
	 * The first response of each send, in send order, so index 2 is the third send.
	 */
	private final List<Element> responses = new ArrayList<Element>();

	/**
	 * Sends one request of the given type for instance 80. Every server gets the same
	 * is-virtual-server flag, and with no servers the list goes out empty.
	 */
	private void send(RunningListener listener, String type, boolean virtual, String... servers) throws Exception {
		Element list = new Element("servers");
		for (String server : servers) {
			list.addContent(new Element("server").addContent(new Element("server-name").setText(server))
					.addContent(new Element("is-virtual-server").setText(Boolean.toString(virtual))));
		}
		Requestor requestor = new Requestor("in-virtualization-simple", "localhost", listener.port);
		requestor.addRequest(type, new Element("request").addContent(new Element("instance-id").setText("80")).addContent(list));
		requestor.sendRequests();
		responses.add(requestor.getFirstResponse());
	}

	/**
	 * Runs the SQL on the main and flattens the rows: each column's text is followed by a space
	 * and each row ends with '|'. For example, one row of count 1 gives "1 |".
	 */
	private static String query(String sql) throws Exception {
		QueriesBuilder query = new QueriesBuilder("main", true);
		query.addFreeQuery("q", sql, null);
		StringBuilder rows = new StringBuilder();
		for (Object row : query.sendRequestToFocal().getRootElement().getChild("rowset").getChildren("row")) {
			for (Object column : ((Element) row).getChildren()) {
				rows.append(((Element) column).getText()).append(' ');
			}
			rows.append('|');
		}
		return rows.toString();
	}

	@Test
	void addsAndRemovesTheVirtualMachinesThatTheVirtualCenterReports(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// the database opens on the first query
			Files.write(root.resolve("products/dbms/db/i3.script"), VIRTUAL_CENTER.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			// vm1 is reported twice and VM2 in capitals, yet the result holds one vm1 and one vm2:
			// names are lower-cased and duplicates collapse.
			send(listener, RequestVmReport.REQUEST_TYPE, true, "vm1", "VM2", "vm1");
			String vms = "select I.INSTANCE_NAME, I.INSTANCE_VENDOR, I.INSTANCE_MONITORED from IN_INSTANCES I, IN_INSTANCE_DEPENDENCIES D where I.INSTANCE_ID = "
					+ "D.DEPENDENCY_MINOR_INSTANCE and D.DEPENDENCY_MAJOR_INSTANCE = 80 and I.INSTANCE_DELETED = 'F' order by 1";
			assertEquals("vm1 VMWARE T |vm2 VMWARE T |", query(vms));

			// A non-virtual server gets vendor VMWARE-ESX, and vm-report-add leaves the existing
			// VMs as they are.
			send(listener, RequestVmReportAdd.REQUEST_TYPE_ADD, false, "esx1");
			assertEquals("esx1 VMWARE-ESX T |vm1 VMWARE T |vm2 VMWARE T |", query(vms));

			send(listener, RequestVmReport.REQUEST_TYPE, true, "vm2", "esx1");
			// a virtual machine's data stays: the one no longer reported is only left unmonitored
			assertEquals("esx1 VMWARE-ESX T |vm1 VMWARE F |vm2 VMWARE T |", query(vms));
			// Index 2 is the reply to this third send, whose list differs from the one before.
			assertEquals("true", responses.get(2).getChildText("vm-report-servers-list-changed"));

			// the setup does not remove instances on its own (auto-remove-instances): the server's leftovers become an action item
			send(listener, RequestDeleteVmServer.REQUEST_TYPE, true, "vm2");
			// Nothing changes for vm2, since the default settings do not remove instances.
			assertEquals("esx1 VMWARE-ESX T |vm1 VMWARE F |vm2 VMWARE T |", query(vms));
			assertEquals("1 |", query("select count(*) from IN_ACTION_ITEMS where AI_PARAMETERS like '%vm2%'"));
			// An empty server list is refused, and the failure surfaces as an exception from send.
			assertThrows(PssInternalException.class, () -> send(listener, RequestDeleteVmServer.REQUEST_TYPE, true));
		} finally {
			listener.stop();
		}
	}

	/**
	 * With auto-remove-instances on, a VM server whose infrastructure (BA) installation the main
	 * knows the version of loses its VM instance and installation and is left unmonitored; the
	 * server's own agent is not asked. The focal point's server is kept, with an action item.
	 */
	@Test
	void deleteServerWithAutoRemoveRemovesAServerWithAnInfrastructureInstallationButNotTheFocalPoints(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// Server 4, vm3, with an infrastructure installation on it; that installation is what
			// lets auto-remove take the server.
			String rows = VIRTUAL_CENTER + "INSERT INTO IN_SERVERS VALUES(4,1,'vm3','vm3.example',47011,'T','T','F','F','T','F','F','F','.','Unix','Linux','5.15','x86_64')\n"
					+ "INSERT INTO IN_INSTALLATIONS VALUES(90,90,'INBA','IN',4,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n";
			Files.write(root.resolve("products/dbms/db/i3.script"), rows.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			Path settings = root.resolve("products/i3fp/registry/products/infrastructure/setup/settings.xml");
			// This relies on the settings file containing exactly "<auto-remove-instances>false".
			// Without that text, replace changes nothing and the default behavior stays.
			Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
					.replace("<auto-remove-instances>false", "<auto-remove-instances>true").getBytes(StandardCharsets.UTF_8));
			// vm3 must be reported first so that there is a VM instance to delete.
			send(listener, RequestVmReport.REQUEST_TYPE, true, "vm3");
			send(listener, RequestDeleteVmServer.REQUEST_TYPE, true, "vm3");
			assertEquals("F |", query("select SERVER_MONITORED from IN_SERVERS where SERVER_NAME = 'vm3'"));
			assertEquals("F T |", query("select INSTANCE_MONITORED, INSTANCE_DELETED from IN_INSTANCES where INSTANCE_NAME = 'vm3'"));
			assertEquals("0 |", query("select count(*) from IN_INSTALLATIONS where INSTALLATION_SERVER = 4"));
			// A removed server leaves no action item at all.
			assertEquals("0 |", query("select count(*) from IN_ACTION_ITEMS"));

			// localhost, the focal point's own server, is kept even with auto-remove on.
			send(listener, RequestDeleteVmServer.REQUEST_TYPE, true, "localhost");
			assertEquals("T |", query("select SERVER_MONITORED from IN_SERVERS where SERVER_NAME = 'localhost'"));
			assertEquals("1 |", query("select count(*) from IN_ACTION_ITEMS where AI_PARAMETERS like '%localhost%'"));
		} finally {
			listener.stop();
		}
	}
}
