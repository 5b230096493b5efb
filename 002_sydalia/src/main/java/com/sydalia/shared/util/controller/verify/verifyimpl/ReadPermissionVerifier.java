/*
 * Checks read access for the paths handled by AbstractMultiPathsVerifier, tagging the status with
 * the action "read" before delegating; singleTest checks one path.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Read permission verifier.
 *
 *
 */
public class ReadPermissionVerifier extends AbstractMultiPathsVerifier {

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
		status.put("ACTION", "read");
		return super.doTest(status, taskParameters);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean singleTest(String currentPath) throws IOException {
		File testFile = new File(currentPath);
		if (testFile.isDirectory()) {
			// File.list returns null when the directory cannot be listed, which counts as no read
			// access.
			if (testFile.list() == null) { 
				return false;
			}
		} else {
       		FileReader reader = null;
       		reader = new FileReader(testFile);
       		// Reading one character proves the file can be opened and read. An empty file still
       		// passes because read returns -1, and a failure to open throws IOException.
       		reader.read();
       		reader.close();
		}
		return true;
	}
}
