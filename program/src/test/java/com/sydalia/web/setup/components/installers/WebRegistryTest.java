/*
 * Builds WebRegistry objects from Parameters and compares the folder paths they report.
 */
package com.sydalia.web.setup.components.installers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A web instance's registry folders: its own folder when it is a cluster of its own (where the
 * edit of the instance loads that standalone cluster's name from the platform database), the
 * cluster's shared folder for its general settings when in a real cluster.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class WebRegistryTest {

	@Test
	void anInstanceOutsideAClusterIsEditedInItsOwnFolderUnderItsStandaloneClusterName() throws Exception {
		SetupProcess process = RegisteredProducts.getInstance().getSetupHandlers().getSetupProcess("apptier-WW", true);
		Parameters parameters = new Parameters();
		parameters.setParameter("setup-mode", "edit");
		parameters.setParameter("detected-proxy-id", 1);
		parameters.setParameter("collector-server-machine-name", "app-host");
		parameters.setParameter("instance-name", "news-site");
		process.init(parameters, null);
		// loadSelfParameters fills is-cluster and cluster-name, which the assertions below read
		// back through process.getParameters().
		new SetupProcessTierWithCluster(process).loadSelfParameters();

		assertEquals("false", process.getParameters().getParameterValue("is-cluster", true));
		// The standalone cluster name is the machine and the instance joined by an underscore, so
		// app-host and news-site give app-host_news-site.
		assertEquals("app-host_news-site", process.getParameters().getParameterValue("cluster-name", true));
		WebRegistry registry = new WebRegistry(process.getParameters());
		// Outside a cluster both paths sit under /registry/instances/www/<machine>/<instance>/,
		// and getPathGeneral(true) adds settings/ to that instance folder.
		assertEquals("/registry/instances/www/app-host/news-site/settings/", registry.getPathGeneral(true));
		assertEquals("/registry/instances/www/app-host/news-site/", registry.getPathInstance(false));
	}

	@Test
	void aClusterInstanceSharesTheClusterFolderAndNeedsItsName() throws Exception {
		Parameters parameters = new Parameters();
		parameters.setParameter("is-cluster", true);
		parameters.setParameter("collector-server-machine-name", "web-host");
		parameters.setParameter("instance-name", "shop");
		// With is-cluster true but no cluster-name, the constructor itself throws; once the name
		// is set, the same parameters succeed.
		assertThrows(PssInternalException.class, () -> new WebRegistry(parameters));
		parameters.setParameter("cluster-name", "front");
		WebRegistry registry = new WebRegistry(parameters);
		// In a cluster the general settings move to /registry/clusters/www/<cluster>/settings/,
		// while the instance folder stays keyed by machine and instance.
		assertEquals("/registry/clusters/www/front/settings/", registry.getPathGeneral(true));
		assertEquals("/registry/instances/www/web-host/shop/", registry.getPathInstance(false));
	}
}
