/*
 * Checks registry values at configured paths against an expected value and adds a "debug is on"
 * message for each path whose value differs. A per-instance agent fills the %server% and
 * %instance% placeholders of the path template once from itself. Any other agent fills them for
 * each instance of its installation. checkDebugOn then reads each path through the agent server's
 * proxy.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class AnalyzerDebugInRegistry extends AbstractLocalIvpAnalyzer {
protected void analyzeOnMain() throws PssInternalException {
	// Read once and compared against every path checked below.
	String expectedValue = getSettings().getSetting("expected-value", true);

	if (getAgent() instanceof AgentPerInstance) {
		String path = getSettings().getSetting("path", true);
		path = StringUtil.findAndReplace(path, "%server%", getAgent().getServer().getName());

		AgentPerInstance agentPerInstance = (AgentPerInstance)getAgent();
		path = StringUtil.findAndReplace(path, "%instance%", agentPerInstance.getInstanceName());

		// Return so the installation-wide loop does not check these paths again.
		checkDebugOn(path, expectedValue);
		return;
	}

	DbInstallation dbInstallation = getAgent().getInstallation();
	for (DbInstance dbInstance : dbInstallation.getInstallationInstances(false).getInstances()) {
		// Re-read on each iteration because the previous copy already had its placeholders
		// replaced.
		String path = getSettings().getSetting("path", true);
		path = StringUtil.findAndReplace(path, "%instance%", dbInstance.getName());
		path = StringUtil.findAndReplace(path, "%server%", dbInstance.getServer().getName());
		checkDebugOn(path, expectedValue);
	}
}


private void checkDebugOn(String path, String expectedValue) throws PssInternalException {
	// Backslashes become slashes first, so a path like "A\\B" turns into "A//B" and the next step
	// collapses it to "A/B".
	path = StringUtil.findAndReplace(path, "\\", "/");
	path = StringUtil.findAndReplace(path, "//", "/");

	Element result = QuickRegistry.getTree(path, getAgent().getServer().getProxy(), false);
	// A path with no value is not reported; only a present value that differs is.
	if (result == null) return;

	// The comparison is exact and case-sensitive.
	if (result.getText().equals(expectedValue)) return;

	UiMessage message = new UiMessage(11774, "debug is on");
	message.setParameter("path", path);
	this.addMessage(message);
}



}
