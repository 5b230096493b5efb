/*
 * Records the installation directory inside each launcher executable in its bin folder, as a
 * property attribute named apl.home. main reads the home directory from the plug-in manager's
 * bootstrap configuration and passes each of four candidate files to install. install rewrites
 * that file's attribute set: it marks earlier apl.home entries for removal, adds the new one and
 * saves the file.
 */
package com.sydalia.javaperf.apl.tools.install;

import com.sydalia.javaperf.bootstrap.BootstrapConfiguration;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.io.file.attributed.Attribute;
import com.sydalia.javaperf.lib.io.file.attributed.AttributedFile;
import com.sydalia.javaperf.lib.io.file.attributed.property.PropertyAttribute;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.util.Iterator;

/**
 * Set an attribute in the APL executable that points to the installation directory.
 *
 */
public class Main {

	/**
	 * Main entry point.
	 * @param arguments command line arguments
	 * @throws Exception if something goes wrong
	 */
	public static void main(String[] arguments) throws Exception {
		PlugInManager plugInManager = PlugInManager.getInstance();
		BootstrapConfiguration bootstrapConfiguration = plugInManager.getBootstrapConfiguration();
		FileHandle indepthJ2EEHome = new FileHandle(bootstrapConfiguration.getIndepthJ2EEHome());
		FileHandle binHome = new FileHandle(indepthJ2EEHome, "bin");
				
		// Each name is tried on its own; install skips absent files, so a bin folder holding only
		// some of them is fine.
		install(new FileHandle(binHome, "apl"), indepthJ2EEHome.getAbsolutePath());
		install(new FileHandle(binHome, "apl.exe"), indepthJ2EEHome.getAbsolutePath());
		install(new FileHandle(binHome, "java"), indepthJ2EEHome.getAbsolutePath());
		install(new FileHandle(binHome, "java.exe"), indepthJ2EEHome.getAbsolutePath());
	}
	
	
	/**
	 * Install the APL inside an executable.
	 */
	private static void install(FileHandle aplFile, String indepthJ2EEHome) throws Exception {
		if (aplFile.exists() == false) {
			return;
		}
		
		AttributedFile attributedFile = new AttributedFile(aplFile);
		
		for (Iterator i = attributedFile.getAttributes().iterator(); i.hasNext();) {
			Attribute attribute = (Attribute) i.next();
			if (attribute instanceof PropertyAttribute) {
				PropertyAttribute propertyAttribute = (PropertyAttribute) attribute;
				if ("apl.home".equals(propertyAttribute.getName())) {
					// Flags every earlier apl.home entry, not just the first, before the
					// replacement is added below.
					propertyAttribute.getHeader().setMarkedForRemoval(true);
				}
			}
		}
		
		attributedFile.addAttribute(new PropertyAttribute(attributedFile, "apl.home", indepthJ2EEHome));
		attributedFile.save(false);
	} 
}
