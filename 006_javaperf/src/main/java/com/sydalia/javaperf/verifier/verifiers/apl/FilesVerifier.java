/*
 * Lists files under the Indepth J2EE home into the message context as FileMessages: every .xml
 * file under etc/apl at any depth, each config/<dir>/apl.xml, and each
 * servers/java-vms/java-vm-*.xml. The three collectors run in that order and only add messages, so
 * a missing directory just contributes nothing. verify always sets the result to true and returns
 * true, and getDetails returns null.
 */
package com.sydalia.javaperf.verifier.verifiers.apl;

import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.verifier.AbstractVerifier;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.FileMessage;

import java.io.File;
import java.io.FilenameFilter;

public class FilesVerifier extends AbstractVerifier {

	
	public boolean verify() throws VerifierException {
		
		final File etcFile = new File(new File(this.verifierContext.getIndepthJ2EEHome(), "etc"), "apl");
		fetchRules(etcFile);
		
		final File configDir = new File(this.verifierContext.getIndepthJ2EEHome(), "config");
		fetchConfigurations(configDir);
		
		final File javaVMsDir = new File(new File(this.verifierContext.getIndepthJ2EEHome(), "servers"), "java-vms");
		fetchJavaVMs(javaVMsDir);
			
		this.messageContext.setResult(true);
		return true;
	}

	public String getDetails() {
		return null;
	}
	
	/**
	 * Recurses through directories; any path that is not a directory is added as is, including an
	 * etc/apl that does not exist.
	 */
	private void fetchRules(File file) {

		if (file.isDirectory()) {
			File[] files = file.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Subdirectories pass so the recursion can descend; the name is lower-cased
					// first, so "rules.XML" also matches.
					return new File(dir, name).isDirectory()
							|| StringUtilities.lower(name).endsWith(".xml");
				}
			});

			int fileCount = (files != null) ? files.length : 0;
			for (int ifile = 0; ifile < fileCount; ifile++) {
				fetchRules(files[ifile]);
			}
		} else {
			this.messageContext.add(new FileMessage(file));
		}
	}
	
	/* 
	 * Each configuration is:  config/<jvmName>/apl.xml
	 */
	private void fetchConfigurations(File file) {
		// Plain files in config are listed too, but apl.xml beneath a file never exists, so they
		// add nothing.
		File[] directories = file.listFiles();
		int directoryCount = (directories != null) ? directories.length : 0;
		for (int idirectory = 0; idirectory < directoryCount; idirectory++) {
			File nfile = new File(directories[idirectory], "apl.xml");
			if (nfile.exists()) {
				this.messageContext.add(new FileMessage(nfile));
			}
		}
	}

	private void fetchJavaVMs(File javaVMsDir) {
		File[] files = javaVMsDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Both the prefix and the extension are matched case-sensitively, so
				// "JAVA-VM-1.XML" is skipped.
				return name.startsWith("java-vm-") && name.endsWith(".xml");
			}
		});

		int fileCount = (files != null) ? files.length : 0;
		for (int ifile = 0; ifile < fileCount; ifile++) {
			File nfile = files[ifile];
			if (nfile.exists()) {
				this.messageContext.add(new FileMessage(nfile));
			}
		}
		
	}
	
}
