/*
 * Checks write access for the paths handled by AbstractMultiPathsVerifier, tagging the status with
 * the action "write". For a directory, singleTest creates and then deletes a test file named by
 * configuration. For a plain file, it opens the file in append mode and writes nothing.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Write permission verifier.
 *
 *
 */
public class WritePermissionVerifier extends AbstractMultiPathsVerifier {
	protected String m_testFileName;

	/** {@inheritDoc} */
	@Override
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		m_testFileName = configuration.getString("test-file-name");
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
		status.put("ACTION", "write");
		return super.doTest(status, taskParameters);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean singleTest(String currentPath) throws IOException {
		File file = new File(currentPath);
		File testFile = new File(currentPath, m_testFileName);
		if (file.isDirectory()) {
			// A leftover test file is removed first, because createNewFile returns false without
			// throwing when the file already exists.
			if (testFile.exists()) {
				testFile.delete();
			}
			// The boolean result is ignored; an unwritable directory shows up as an IOException
			// from createNewFile.
			testFile.createNewFile();
			testFile.delete();
		} else { // Single file
			// Append mode keeps the existing content, whereas the default truncating mode would
			// empty the file.
			FileWriter writer = new FileWriter(file, true);
			writer.write("");
			writer.close();
		}
		return true;
	}
}
