package com.sydalia.infra.cluster.core.install.entries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.shared.util.dbms.InstalledRoot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The cluster that a web instance's install adds is the one whose name the collection gave it: a
 * standalone one named after its server and itself (with a number when that name is taken), or
 * the real cluster that it joins.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class EntryClusterNameTest {

	/**
	 * This builds an install of apptier-WW as the collection would and runs EntryClusterName, then
	 * adds the cluster that the process ends up naming.
	 */
	private static DbCluster install(boolean isCluster, String identifier) throws Exception {
		SetupProcess process = RegisteredProducts.getInstance().getSetupHandlers().getSetupProcess("apptier-WW", true);
		Parameters parameters = new Parameters();
		parameters.setParameter("setup-mode", "install");
		parameters.setParameter("detected-proxy-id", 1);
		parameters.setParameter("collector-server-machine-name", "app-host");
		parameters.setParameter("instance-name", identifier);
		parameters.setParameter("instance-identifier", identifier);
		parameters.setParameter("is-cluster", isCluster);
		// The process is initialised before the entry is built on it.
		process.init(parameters, null);
		EntryClusterName entry = new EntryClusterName(process);
		entry.setDefaults(new Defaults());
		entry.execute();
		return new SetupProcessTierWithCluster(process).dbAddCluster();
	}

	@Test
	void aStandaloneClusterTakesTheCollectedServerAndInstanceName() throws Exception {
		// app-host_news-site is the cluster of the seed's news-site
		DbCluster standalone = install(false, "news-site");
		DbCluster real = install(true, "front");
		try {
			// app-host_news-site is taken, so the new standalone cluster gets the suffix _1.
			assertEquals("app-host_news-site_1", standalone.getName());
			assertEquals(ClusterType.STANDALONE.toString(), standalone.getType().toString());
			// A real cluster is named after the collected identifier alone.
			assertEquals("front", real.getName());
			assertEquals(ClusterType.REAL.toString(), real.getType().toString());
		} finally {
			// Both clusters are deleted even when an assertion fails, so they do not stay in the
			// root.
			standalone.delete();
			real.delete();
		}
	}
}
