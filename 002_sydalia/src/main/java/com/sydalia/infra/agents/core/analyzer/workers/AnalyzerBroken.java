/*
 * Reports an agent as broken when a marker XML file exists for it, giving that file's
 * last-modified time. The file name joins the product code, the installation code and, for
 * per-instance installation types, the instance name.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class AnalyzerBroken extends AbstractRemoteIvpAnalyzer {

	@Override
	public void analyzeOnLocalMachine() throws PssInternalException {
		AgentVirtual agent = getAgent();

		String path = "./infra/sentry/broken/" + agent.getProductCode() + "_" + agent.getInstallationCode();
		DbInstallationType type = DbInstallationType.loadByCode(agent.getInstallationCode(), true);
		if(AgentWithStatus.isPerInstance(type)) {
			String instance = agent.getDisplayInstanceName();
			// Backslashes become '$', so an instance named HOST\INST adds the suffix _HOST$INST
			// before .xml.
			instance = new EnhancedString(instance).replaceAll("\\", "$");
			path += "_" + instance;
		}
		path += ".xml";
		// The relative path resolves against the process working directory, so the result depends
		// on where the process was started.
		File file = new File(path);
		if( ! file.exists()) {
			return;
		}

		String time = new EnhancedTime(file.lastModified()).getTimeForTextMessage();
		UiMessage message = new UiMessage(11582, "agent broken");
		message.setParameter("time", time);
		addMessage(message);
	}

}
