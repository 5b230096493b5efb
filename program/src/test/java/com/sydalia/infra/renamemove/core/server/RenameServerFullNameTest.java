package com.sydalia.infra.renamemove.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The command line's rename-server-physical-name on the main: the focal point's server gets its
 * new full name, the main sends each server of the proxy its site configuration (in-update-i3fp)
 * and checks that it reaches the focal point (in-ping-i3fp); a server that cannot be reached gets
 * an action item with the configuration to put there by hand, which action-item-list shows.
 */
class RenameServerFullNameTest {

	/** The two monitored servers hold their infra agent too. */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass(
			"INSERT INTO IN_INSTALLATIONS VALUES(71,71,'INBA','IN',1,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_INSTALLATIONS VALUES(72,72,'INBA','IN',2,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n");

	private static int cli(String... arguments) throws Exception {
		return listener.cli(listener.root, arguments);
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	@Test
	void givesTheServerItsNewNameAndLeavesAnItemForEachServerNotReached() throws Exception {
		Path root = listener.root;
		// the focal point's full start writes its installation hash last
		Files.write(root.resolve("products/i3fp/registry/products/infrastructure/setup/installation-hash.xml"),
				"<installation-hash><hash-value>50000001</hash-value></installation-hash>".getBytes(StandardCharsets.UTF_8));
		Path site = root.resolve("infra/listener/etc/i3fp.xml");
		// Set to 0 so the later check can tell the file was rewritten.
		Files.setLastModifiedTime(site, FileTime.fromMillis(0));

		// An unknown server makes the command exit with 1 and print "server not found".
		assertEquals(1, cli("-action", "rename-server-physical-name", "-server", "nosuch", "-new-name", "x"));
		assertTrue(listener.output.contains("server not found"));

		assertEquals(0, cli("-action", "rename-server-physical-name", "-server", "localhost", "-new-name", "127.0.0.1"), listener.output);
		QueriesBuilder query = new QueriesBuilder("main", true);
		query.addFreeQuery("name", "select SERVER_FULL_NAME from IN_SERVERS where SERVER_NAME = 'localhost'", null);
		// Read through the focal point's query service, not from the command's output.
		assertEquals("127.0.0.1", query.sendRequestToFocal().getRootElement().getChild("rowset").getChild("row").getChildText("SERVER_FULL_NAME"));
		assertTrue(Files.getLastModifiedTime(site).toMillis() > 0, "the focal point's server was sent its site configuration");

		assertEquals(0, cli("-action", "action-item-list", "-output-file", "items.xml"), listener.output);
		String items = read(root.resolve("items.xml"));
		// db-host and app-host cannot be reached and get an item each; localhost was reached and
		// gets none.
		assertTrue(items.contains("<server>db-host</server>") && items.contains("<server>app-host</server>")
				&& !items.contains("<server>localhost</server>"), items);
	}
}
