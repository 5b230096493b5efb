/*
 * Scans the configured folder for JVM dump files whose names start with "javacore" or "hs_err_"
 * and that were modified within the last N days. It adds at most one message, giving the folder
 * and the date of the first such file in the order listFilesByDate returns.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class AnalyzerJavaCoreFiles extends AbstractRemoteIvpAnalyzer {
private String m_folder;
private long m_lastRelevantDays;

public void analyzeOnLocalMachine() throws PssInternalException {
	m_folder = this.getSettings().getSetting("folder", true);
	m_lastRelevantDays = getSettings().getSettingLong("last-relevant-days-number", false);
	doWork();

}

private void doWork() throws PssInternalException {
	// The long literals keep the product in long; 7 days moves the cutoff back by 604,800,000 ms,
	// and 0 days sets it to now.
	long lastRelevantDate = System.currentTimeMillis() - (1000L * 60L * 60L * 24L * m_lastRelevantDays);

	LocalFilesUtility localFilesUtility = new LocalFilesUtility();
	File[] files = localFilesUtility.listFilesByDate(m_folder);

	for (File file : files) {
		String fileName = file.getName();
		// Files with any other name are ignored.
		if (!(fileName.startsWith("javacore") || fileName.startsWith("hs_err_"))) continue;

		// only take events after the last relevant date
		if (file.lastModified() < lastRelevantDate) continue;
		
		// Only the first qualifying file is reported; the loop stops after it.
		addErrorMessage(file);

		// add only one
		break;
	}
}

private void addErrorMessage(File file) throws PssInternalException {
	// The date is the file's last-modified time, not the time of the scan.
	String date = (new EnhancedTime(file.lastModified())).getTimeForTextMessage();
	UiMessage message = new UiMessage(11771, "java dump files found");
	message.setParameter("folder", new File(m_folder).getAbsolutePath());
	message.setParameter("date", date);
	addMessage(message);
}


}
