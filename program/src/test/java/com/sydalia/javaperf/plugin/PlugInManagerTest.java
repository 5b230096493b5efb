/*
 * Builds installed release, patch and plug-in directories under a temp home, points the JVM-wide
 * bootstrap home at them, and creates a fresh PlugInManager for each test. Together the tests
 * cover release selection, patches, requirements, extensions, activation and the listing tool. The
 * last test runs Main on the shared instance, which @BeforeAll creates before any test changes the
 * home, so it stays on the build's own installed home. @AfterEach removes every property a test
 * may have set.
 */
package com.sydalia.javaperf.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in manager reads an installed layout: installed/release_V with release.properties and
 * plugins/NAME_V/plugin.properties, and installed/patch_V with patch.properties.
 */
class PlugInManagerTest {

	@TempDir
	File home;

	@BeforeAll
	static void keepTheSharedManagerOnTheBuildsHome() {
		// The first getInstance call pins the shared manager to the home in effect now; the Main
		// test relies on this.
		PlugInManager.getInstance();
	}

	@AfterEach
	void forgetSettings() {
		// the properties are shared by the whole JVM
		BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.plugin.version");
		BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.home");
		BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.server");
	}

	@Test
	void loadsTheLatestReleaseWithItsPatchAndPlugIns() throws Exception {
		// Release 1.0 holds a classless alpha; release 1.1 holds alpha with Probe, plus beta,
		// which requires alpha and test.missing and extends alpha.
		plugIn("release_1.0", "test.alpha_1.0", "");
		plugIn("release_1.1", "test.alpha_1.1", "plugin.class: " + Probe.class.getName() + "\n");
		plugIn("release_1.1", "test.beta_1.1", "plugin.required.plugins: test.alpha, test.missing\n"
			+ "plugin.extends.plugins: test.alpha\n");
		write("release_1.1/release.properties", "");
		// The patch targets release 1.1, and the assertion below counts exactly one patch for the
		// chosen release.
		write("patch_1.1.1/patch.properties", "patch.target.releases: 1.1\n");
		// gamma exists only in the patch and must still be found, with its title.
		plugIn("patch_1.1.1", "test.gamma_1.1.1", "plugin.properties.title: Gamma\n");

		PlugInManager manager = manager();

		// With no configured version, the highest release, 1.1, is chosen.
		assertEquals(new Version("1.1"), manager.getRelease().getReleaseID().getVersion());
		assertEquals(1, manager.getRelease().getPatches().size());
		PlugInHandle beta = manager.getPlugInHandle(new PlugInID("test.beta"));
		List required = beta.getRequiredPlugInHandles();
		// test.missing is not installed, so only alpha remains among the required plug-ins, and it
		// is the 1.1 alpha.
		assertEquals(1, required.size());
		assertEquals(new Version("1.1"), ((PlugInHandle)required.get(0)).getPlugInID().getVersion());
		// The key plugin.properties.title is read as getString("title").
		assertEquals("Gamma", manager.getPlugInHandle(new PlugInID("test.gamma")).getString("title"));

		// activating alpha loads beta, which extends it; beta names no class, so it is a DefaultPlugIn
		Probe alpha = (Probe)manager.getPlugIn("test.alpha");
		assertNotNull(alpha.context);
		assertTrue(manager.getPlugInHandle(new PlugInID("test.beta")).getPlugIn() instanceof DefaultPlugIn);
		// A second request returns the same instance, so the plug-in is activated only once.
		assertSame(alpha, manager.getPlugIn("test.alpha"));
		// An unknown name gives null rather than an exception.
		assertNull(manager.getPlugIn("test.unknown"));
	}

	@Test
	void aConfiguredVersionSelectsAnOlderRelease() throws Exception {
		plugIn("release_1.0", "test.alpha_1.0", "");
		// 2.0 is newer but disables alpha; the configured version 1.0 selects the older release,
		// where alpha declares nothing and is enabled.
		plugIn("release_2.0", "test.alpha_2.0", "plugin.enabled: false\n");
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.plugin.version", "1.0");

		PlugInManager manager = manager();

		assertEquals(new Version("1.0"), manager.getPlugInHandle(new PlugInID("test.alpha")).getPlugInID().getVersion());
		assertTrue(manager.getPlugInHandle(new PlugInID("test.alpha")).isEnabled());
	}

	@Test
	void plugInToolListsReleasesAndPlugIns() throws Exception {
		// delta extends epsilon, so the listing must show delta under epsilon's Extended By.
		plugIn("release_3.0", "test.delta_3.0", "plugin.extends.plugins: test.epsilon\n");
		plugIn("release_3.0", "test.epsilon_3.0", "");
		manager();

		java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
		new PlugInTool().ls(new ArrayList(), new java.io.PrintStream(buffer, true));

		String listing = buffer.toString();
		assertTrue(listing.contains("Release [3, 0]"), listing);
		assertTrue(listing.contains("plugInName=test.delta"), listing);
		// Finds the first "Extended By:" after epsilon's entry; delta must be listed after it.
		int extendedBy = listing.indexOf("Extended By:", listing.indexOf("plugInName=test.epsilon"));
		assertTrue(listing.indexOf("plugInName=test.delta", extendedBy) > 0, listing);
	}

	@Test
	void mainLoadsTheInstrumenterPlugInOfTheInstalledHome() throws Exception {
		// No arguments; this runs against the shared manager, which is still on the build's home
		// where the instrumenter plug-in is installed.
		Main.main(new String[0]);
		assertEquals("com.sydalia.javaperf.instrumenter.plugin.InstrumenterPlugIn",
			PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.instrumenter").getClass().getName());
	}

	private PlugInManager manager() {
		// The home must be set before the constructor runs, since the new manager reads this home.
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.home", home.getAbsolutePath());
		return new PlugInManager();
	}

	private void plugIn(String distribution, String plugIn, String properties) throws IOException {
		// distribution is release_V or patch_V, and plugIn is NAME_V.
		write(distribution + "/plugins/" + plugIn + "/plugin.properties", properties);
	}

	private void write(String path, String text) throws IOException {
		// Every path is relative to home/installed.
		File file = new File(home, "installed/" + path);
		file.getParentFile().mkdirs();
		Writer out = new FileWriter(file);
		try {
			out.write(text);
		} finally {
			out.close();
		}
	}

	public static class Probe extends AbstractPlugIn {
		/**
		 * initialize sets this field, so a non-null value shows the plug-in was activated.
		 */
		PlugInContext context;

		protected void initialize(PlugInContext plugInContext) {
			context = plugInContext;
		}
	}
}
