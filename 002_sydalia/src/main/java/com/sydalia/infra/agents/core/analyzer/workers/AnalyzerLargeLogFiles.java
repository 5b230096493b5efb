package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

/**
<p>Title: AnalyzerLargeLogFiles</p>
<p>Description: Check for large log files in the folder (recursively).</p>
 */
public class AnalyzerLargeLogFiles extends AbstractRemoteIvpAnalyzer {
private String m_folder;
private long m_maxSizeMega;

public void analyzeOnLocalMachine() throws PssInternalException {
	m_folder = this.getSettings().getSetting("folder", true);
	m_maxSizeMega = getSettings().getSettingLong("max-size-mega", false);
	doWork();
}

private void doWork() throws PssInternalException {
	File logsFolder = new File(m_folder);

	checkFileSize(logsFolder);
}

private void checkFileSize(File file) throws PssInternalException {
	File[] subFiles = file.listFiles();
	if (subFiles == null) return;
	for (File subFile : subFiles) {
		// Directories are walked recursively, and their own length is also compared to the limit.
		if (subFile.isDirectory()) checkFileSize(subFile);

		// The limit is in megabytes; a file exactly at the limit is not reported.
		if (subFile.length() > m_maxSizeMega*1024*1024) {
			addErrorMessage(subFile.getPath());
		}
	}
}

/**
Adds a large log file message.
@param file path of the large file
@throws PssInternalException if an error occurs
*/
private void addErrorMessage(String file) throws PssInternalException {
	UiMessage message = new UiMessage(11770, "large log file");
	message.setParameter("file", file);
	message.setParameter("size", m_maxSizeMega);
	addMessage(message);
}

}
