package com.sydalia.infra.agents.core.analyzer;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractIvpAnalyzer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * The IVP analyzers of the agents of one installation type, as the registry lists them under
 * /registry/products/infrastructure/agents/ivp/PRODUCT/INSTALLATION/analyzers. A type that has
 * none there is not analyzed.
 */
public class AgentAnalyzers {
	public static final String REGISTRY_PATH = "/registry/products/infrastructure/agents/ivp/";

	private LinkedList<AnalyzerSettings> m_settings = new LinkedList<AnalyzerSettings>();

	public AgentAnalyzers(ProductCode productCode, InstallationCode installationCode) throws PssInternalException {
		Element analyzers = QuickRegistry.getTree(new StringBuffer(REGISTRY_PATH).append(productCode.getCode()).append("/")
				.append(installationCode.getCode()).append("/analyzers").toString(), false);
		// A missing node leaves the settings empty, so produceAnalyzers returns an empty list.
		if (analyzers == null)
			return;
		// Each child element is one setting, kept in registry order.
		for (Element analyzer : XmlUtility.getChildren(analyzers))
			m_settings.add(new AnalyzerSettings(analyzer));
	}

	/**
	 * @return a new analyzer of each setting, for the agent
	 */
	public LinkedList<AbstractIvpAnalyzer> produceAnalyzers(AgentWithStatus agent) throws PssInternalException {
		LinkedList<AbstractIvpAnalyzer> analyzers = new LinkedList<AbstractIvpAnalyzer>();
		// Settings are read once in the constructor; the analyzers are new on every call.
		for (AnalyzerSettings settings : m_settings)
			analyzers.add(settings.produceAnalyzer(agent, false));
		return analyzers;
	}
}
