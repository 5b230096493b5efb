/*
 * The stub producer either returns the given servers or throws. The manager writes each good list
 * into the producer's caching path, in a file named after its comm message. A second manager that
 * gets a failing producer rebuilds its list from that file, and with no file the update fails.
 */
package com.sydalia.infra.harvester.executive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.harvester.ServerProperties;
import com.sydalia.shared.util.harvester.ServersProducerInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The harvester's server lists: a fresh list is cached, and a failed producer falls back to the cache. */
class ServersListMgrTest {

	/**
	 * A null server list makes the producer throw; the caching path is the test's temporary
	 * directory.
	 */
	static ServersProducerInterface producer(final File cache, final List<ServerProperties> servers) {
		return new ServersProducerInterface() {
			public List<ServerProperties> getServersProperties() throws Exception {
				if (servers == null) throw new Exception("registry down");
				return servers;
			}
			public String getHarvesterI3RegistryPath() { return "harvester"; }
			public String getCommMsg() { return "abc"; }
			public String getCashingPath() { return cache.getPath(); }
			public boolean stopHarvestingFromServers() { return false; }
		};
	}

	@Test
	void aFailedProducerReloadsTheLastGoodListFromTheCache(@TempDir File dir) throws Exception {
		ServersListMgr lists = new ServersListMgr();
		// Three entries, two of them for server a, give a list of two servers.
		lists.updateSrvLists(producer(dir, new ArrayList<ServerProperties>(Arrays.asList(
			new ServerProperties("a", 0, 2, "/src1", "/dst1", ".dat", ".ok", 10),
			new ServerProperties("a", 0, 5, "/src2", "/dst2", ".dat", ".ok", 10),
			new ServerProperties("b", 0, 1, "/src", "/dst", ".dat", ".ok", 10)))));
		assertEquals(2, lists.getCurrentSrvList().size());
		// The cache file's name is the comm message abc followed by -srv-properties.xml.
		assertEquals(true, new File(dir, "abc-srv-properties.xml").exists());

		ServersListMgr restarted = new ServersListMgr();
		restarted.updateSrvLists(producer(dir, null));
		List<ServerPropertiesHierarchic> servers = restarted.getCurrentSrvList();
		assertEquals(2, servers.size());
		// The order of the rebuilt list is not relied on, so server a is found by its name.
		ServerPropertiesHierarchic a = servers.get(0).getServerName().equals("a") ? servers.get(0) : servers.get(1);
		// Server a reads 5 retries, the value of its second entry.
		assertEquals(5, a.getRetriesNum());
	}

	@Test
	void noListAndNoCacheFailsTheUpdate(@TempDir File dir) {
		// The temporary directory is empty and the producer fails, so there is nothing to fall
		// back on.
		assertThrows(PssInternalException.class, () -> new ServersListMgr().updateSrvLists(producer(dir, null)));
	}
}
