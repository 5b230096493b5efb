/*
 * Checks that a query can run through the focal request path and return an answer without error,
 * and adds a message with the server name and exception text when it cannot. The check runs only
 * for focal installations or when "run-in-agent" is true.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Document;

public class AnalyzerConnectPmdb extends AbstractRemoteIvpAnalyzer {

	@Override
	public void analyzeOnLocalMachine() throws PssInternalException {
		if( ! shouldRunAnalyze()) {
			return;
		}

		try {
			InfraQueriesBuilder query = new InfraQueriesBuilder("pw", true);
			// The 0=1 condition returns no rows, so the query only shows that the table can be
			// reached and queried.
			query.addFreeQuery("check-query", "select '1' as A from PS_INCE_INSTANCE where 0=1", null);
			Document doc = query.runRequestInFocal();
			XmlAnswer.checkNoError(doc.getRootElement());
		} catch (Exception e) {
			AgentsLogger.getLogger().fine("error access to PMDB", e);
			UiMessage message = new UiMessage(11529, "unable to access to PMDB");
			message.setParameter("server", getAgent().getServer().getName());
			message.setParameter("internal", e.getMessage());
			addMessage(message);
		}
	}

	/**
	 * run only if this agent is focal or configured to
	 * do so
	 */
	protected boolean shouldRunAnalyze() throws PssInternalException {
		if(getAgent().getInstallationCode().equals(InstallationCode.FOCAL)) {
			return true;
		}

		return getSettings().getSettingBooleanWithDefault("run-in-agent", false);
	}

}
