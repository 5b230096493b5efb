/*
 * Writes two plug-ins whose plugin.class is the BeanShell adapter into a temp installed home and
 * points the JVM-wide bootstrap home at it. It then checks that the manager returns the object the
 * adapter built from plugin.properties.plugin.class, already initialized with a context, or null
 * when that class cannot be loaded.
 */
package com.sydalia.javaperf.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.plugin.bsh.BSHPlugIn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A plug-in whose plugin.class is the BeanShell adapter: the adapter builds the plug-in that its
 * plugin.properties.plugin.class names, and the manager hands that one out.
 */
class BSHPlugInAdapterTest {

	/**
	 * JUnit creates a fresh empty directory for each test and injects it here.
	 */
	@TempDir
	File home;

	@AfterEach
	void forgetTheHome() {
		// BootstrapProperties is shared by the whole JVM, so the home must be removed or later
		// tests would read this deleted directory.
		BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.home");
	}

	@Test
	void theManagerHandsOutThePlugInThatTheScriptBuilt() throws Exception {
		// The shared manager is created before the home points at the temp directory, so it stays
		// on the build's own home.
		PlugInManager.getInstance();
		plugIn("test.scripted", Probe.class.getName());
		plugIn("test.missing", "test.NoSuchPlugIn");
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.home", home.getAbsolutePath());
		// A new manager reads the temp home that was set just above.
		PlugInManager manager = new PlugInManager();

		Object scripted = manager.getPlugIn("test.scripted");
		assertTrue(scripted instanceof Probe, String.valueOf(scripted));
		// The context is set only in initialize, so a non-null value shows the built plug-in was
		// initialized.
		assertNotNull(((Probe)scripted).context);
		// a class that the script cannot build leaves no plug-in
		assertNull(manager.getPlugIn("test.missing"));
	}

	private void plugIn(String name, String className) throws IOException {
		// Follows the release layout the manager scans:
		// installed/release_1.0/plugins/NAME_1.0/plugin.properties.
		File file = new File(home, "installed/release_1.0/plugins/" + name + "_1.0/plugin.properties");
		file.getParentFile().mkdirs();
		Writer out = new FileWriter(file);
		try {
			// The first key selects the adapter; the second names the class the adapter should
			// build.
			out.write("plugin.class: " + BSHPlugIn.class.getName() + "\nplugin.properties.plugin.class: " + className + "\n");
		} finally {
			out.close();
		}
	}

	public static class Probe extends AbstractPlugIn {
		/**
		 * Package-private so that the test can read what initialize received.
		 */
		PlugInContext context;

		protected void initialize(PlugInContext plugInContext) {
			context = plugInContext;
		}
	}
}
