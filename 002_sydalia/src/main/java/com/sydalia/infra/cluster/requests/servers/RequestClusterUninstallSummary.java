/*
 * Builds the summary text for the uninstall dialog. The public doWork reads the cluster id and the
 * session's purge choice. The private doWork then picks one of two localized messages and fills in
 * its parameters, including a comma-separated instance list from getInstances. It stores the text
 * in m_defaults, which the public method formats as the single "summary" parameter. The purge
 * choice also decides which instances are listed: only monitored ones when purging, all of them
 * otherwise.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Get setup summary for uninstall dialog.
 */
public class RequestClusterUninstallSummary implements InterfaceRequestXml {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "get-cluster-uninstall-summary";

	/**
	 * Rebuilt on each call by the private doWork and holds only the "summary" entry.
	 */
	private Parameters			m_defaults;

	// === METHODS ===

	/**
	 * @see InterfaceRequestXml#doWork
	 */
	@Override
	public void doWork(Element p_request, Element p_response) throws Throwable {
		
		// get id:
		int clusterId = XmlUtility.getChildTextMandatoryAsInt(p_request, "cluster-id");
		
		// get purge enable setting entered by user: 
		Session session = GuiApi.getSession(p_request);
		// This is the key written by the historical-data set request; true is the fallback if the
		// user never sent a choice.
		boolean purgeEnabled = (Boolean) session.getSessionObject("show-historical-data", true);
		
		// load: 
		DbCluster cluster = DbCluster.loadById(clusterId, true);

		ComplexParameter parameter = new ComplexParameter("summary", "");
		String[] keys = new String[] { "summary" };

		// The language is taken from the request so that both the message text and the "enabled"
		// value are rendered in the caller's language.
		UiLanguage uiLanguage = new UiLanguage(p_request);
		doWork(cluster, purgeEnabled, uiLanguage);

		p_response.addContent(parameter.toCollectionXmlFormat(m_defaults, false, keys, false));
	}

	/**
	 * Do initial work.
	 * 
	 * @param p_cluster
	 * @param p_purgeEnabled
	 *            True to automatically purge performance data references.
	 * @param p_language
	 * @throws PssInternalException
	 */
	private void doWork(DbCluster p_cluster, boolean p_purgeEnabled, UiLanguage p_language) throws PssInternalException {

		m_defaults = new Parameters();

		UiMessage message;
		// With purge on, message 17727 is used without an "enabled" parameter. With purge off,
		// message 17728 also gets an "enabled" value derived from the cluster's proxy.
		if (p_purgeEnabled) {
			message = new UiMessage(17727, "instance data purge enabled");
		}
		else {
			// historical data is available in repository:
			message = new UiMessage(17728, "historical data is available");

			// get value:
			message.setParameter("enabled", Summary.getPurgeEnabledString(p_language, p_cluster.getProxy()));
		}

		// set params:
		message.setParameter("technology-code", p_cluster.getTechnologyCode());
		// Technology code, name and instance list are set for both messages, so both message texts
		// can refer to them.
		message.setParameter("cluster-name", p_cluster.getName());
		message.setParameter("instances", getInstances(p_cluster, p_purgeEnabled));
		// The text is rendered only after every parameter has been set.
		m_defaults.setParameter("summary", message.getText(p_language, true));
	}

	/**
	 * Return concated list of instances, separated by ",".
	 * @param p_cluster
	 * @param p_purgeEnabled
	 * @return
	 */
	private String getInstances(DbCluster p_cluster, boolean p_purgeEnabled) throws PssInternalException {

		String result = "";

		boolean first = true;

		// Purging lists monitored instances only; keeping data adds unmonitored ones, since this
		// flag is passed as the include-unmonitored argument.
		boolean includeUnmonitored = !p_purgeEnabled;

		DbInstances instances = p_cluster.getInstances(includeUnmonitored);
		for (DbInstance instance : instances) {

			// The first flag puts the separator before every entry but the first: instances A, B
			// and C give "A, B, C".
			if (first) {
				first = false;
			}
			else {
				result += ", ";
			}

			result += instance.getNiceString();
		}

		// An empty string is returned when the chosen set has no instances.
		return result;
	}

	/**
	 * @see InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
