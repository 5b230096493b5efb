/*
 * Adds each numbered rotation log logs/apl.log.<n> under the Indepth J2EE home to the message
 * context as a WindowFileMessage, then always reports success; getDetails returns null.
 */
package com.sydalia.javaperf.verifier.verifiers.apl;

import com.sydalia.javaperf.verifier.AbstractVerifier;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.WindowFileMessage;

import java.io.File;
import java.io.FilenameFilter;

public class LogVerifier extends AbstractVerifier {

	public boolean verify() throws VerifierException {
		File logDir = new File(this.verifierContext.getIndepthJ2EEHome(), "logs");
		
		File[] files = logDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				final String prefix = "apl.log.";
				
				if  (name.startsWith(prefix) == false) {
					return false;
				}
				
				try {
					// The suffix must parse as an int: "apl.log.3" and "apl.log.-1" pass, while
					// "apl.log.old" and "apl.log." throw and are rejected.
					Integer.parseInt(name.substring(prefix.length()));
					return true;
				}
				catch (NumberFormatException ex) {
				}
					return false;
				}
		});

		// listFiles returns null when logs is missing, which gives no messages but still success.
		int fileCount = (files != null) ? files.length : 0;
		for (int ifile = 0; ifile < fileCount; ifile++) {
			this.messageContext.add(new WindowFileMessage(files[ifile]));
		}
			
		this.messageContext.setResult(true);
		return true;
	}

	
	public String getDetails() {
		return null;
	}

}
