/*
 * Compares the free bytes in the agent server's folder with the required-mega setting. When space
 * is short it adds a "not enough diskspace" message naming the folder and server, with readable
 * sizes.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.ui.UiByteSize;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerDiskspace extends AbstractLocalIvpAnalyzer {


protected void analyzeOnMain() throws PssInternalException {
	DbServer server = getAgent().getServer();
	FilesHandler handler = new FilesHandler("/server_id/"+server.getId(), true);

	long free = handler.freeSpaceBytes(".");
	// Converts megabytes to bytes; a setting of 500 gives 524,288,000.
	long required = 1024*1024*this.getSettings().getSettingLong("required-mega", true);

	// Free space equal to the requirement passes.
	if (free >= required) return;

	UiMessage message = new UiMessage(11579, "not enough diskspace");
	message.setParameter("folder", server.getInstallationFolder());
	message.setParameter("server", server.getName());
	message.setParameter("free", UiByteSize.getText(free));
	message.setParameter("required", UiByteSize.getText(required));
	this.addMessage(message);
}



}
