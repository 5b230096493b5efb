/*
 * Answers a request for the proxies that serve environments of a given technology. It loads the
 * environments the requesting user may view with monitor-view permission and gathers the proxy ids
 * of matching instances into a set. It then narrows that set to proxies with a focal-point
 * installation whose license check passes, and writes each remaining proxy as rowset XML into the
 * answer.
 */
package com.sydalia.infra.ui.requests;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.license.LCClient;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.InputStream;
import java.util.HashSet;

import org.jdom.Element;

public class RequestGetNodesByFilter implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "get-nodes-by-filter";

	private static final String TECHNOLOGY = "technology";

	public void doWork(Element request, Element answer) throws Throwable
	{
		MainThread.verifyMainThread();

		// The user id scopes which environments are loaded, so only instances that user may view
		// can contribute proxies.
		int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
		UiLanguage language = new UiLanguage(request);
		Applications environments = Applications.getStandard(userId, language, UserPermissionsManager.MONITOR_VIEW);

		// Both steps below share and mutate this set: the first fills it and the second intersects
		// it, so their order matters.
		HashSet<Integer> proxiesIds = new HashSet<Integer>();
		filterEnvironmentsByRequest(environments, request, proxiesIds);

		filterProxiesBySmartLinkLicense(proxiesIds);

		returnSelectedProxies(proxiesIds, answer);
	}

	private void returnSelectedProxies(HashSet<Integer> proxiesIds, Element answer) throws PssInternalException
	{
		DbProxies proxies = DbProxies.loadAll(true);
		for (DbProxy proxy : proxies)
		{
			// Output follows the order of DbProxies.loadAll, not the set. An id with no loaded
			// proxy produces nothing.
			if (!proxiesIds.contains(proxy.getId()))
				continue;

			Element proxyElement = proxy.toXml(new XmlSyntaxRowset());
			// detach lets the element be added even if toXml left it attached to another parent,
			// which JDOM would otherwise reject.
			answer.addContent(proxyElement.detach());
		}
	}

	private void filterEnvironmentsByRequest(Applications environments, Element request, HashSet<Integer> proxiesIds) throws PssInternalException
	{
		String filterTechnology = XmlUtility.getChildTextMandatory(request, TECHNOLOGY);
		for (I3Instance insight : environments.getInstances())
		{
			if (!insight.getTechnology().equals(filterTechnology))
				continue;

			// Several instances on one proxy add its id only once. For example, matches on proxies
			// 3, 3 and 5 give {3, 5}.
			proxiesIds.add(insight.getProxyId());
		}
	}

	private void filterProxiesBySmartLinkLicense(HashSet<Integer> proxiesIds) throws PssInternalException
	{
		HashSet<Integer> mutchProxies = new HashSet<Integer>();

		DbInstallations allInsightFPs = DbInstallations.loadByComponentInstallationTypeGlobal(RegisteredProductInsight.TYPE_FOCAL, false);
		for (DbInstallation installation : allInsightFPs)
		{
			DbServer server = installation.getServer();
			LCClient lcc = new LCClient("IS", "FP", "LST", server.getName());
			int proxyId = server.getProxy().getId();
			// isValid runs for every installation, before the membership test. A proxy is kept if
			// any of its servers passes.
			if (lcc.isValid() && proxiesIds.contains(proxyId))
				mutchProxies.add(proxyId);
		}

		// Continuing the example, if only a server on proxy 5 passes, {3, 5} becomes {5}. If none
		// pass, the answer gets no proxies.
		proxiesIds.retainAll(mutchProxies);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
