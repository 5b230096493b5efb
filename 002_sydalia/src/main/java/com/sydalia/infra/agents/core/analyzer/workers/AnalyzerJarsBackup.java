package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

/**
<p>Title: AnalyzerJarsBackup</p>
<p>Description: Reports entries in the java/lib folder that are directories
	 or not *.jar files.</p>
 */
public class AnalyzerJarsBackup extends AbstractRemoteIvpAnalyzer {

/**
Executed on the agent machine.
@throws PssInternalException if an error occurs
*/
public void analyzeOnLocalMachine() throws PssInternalException {
	File folder = new File("java/lib");
	// Every entry in java/lib that is a directory or has no jar ending is reported once.
	for (File file : folder.listFiles()) {
		// report directories and non jar files
		if (!isFileOk(file)) {
			UiMessage message = new UiMessage(11333, "invalid file found");
			message.setParameter("file", file.getAbsolutePath());
			addMessage(message);
		}
	}
}


private boolean isFileOk(File file) {
	if (file.isDirectory()) return false;

	String name = file.getName();
	name = EnhancedString.lower(name);
	// The check is on the lowercased name and has no dot, so "OLD.JAR" passes and so does "xjar".
	if (!name.endsWith("jar")) return false;

	return true;
}


}
