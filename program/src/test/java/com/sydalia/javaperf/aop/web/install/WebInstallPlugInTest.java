package com.sydalia.javaperf.aop.web.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.plugin.PlugInManager;

import org.junit.jupiter.api.Test;

/** The web install plug-in, loaded by the plug-in manager from the installed home, registers its aspects with the AOP plug-in. */
class WebInstallPlugInTest {

	@Test
	void theManagerLoadsIt() {
		Object plugIn = PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.web.install");
		// The message shows what the manager returned, printing null when it found no plug-in.
		assertTrue(plugIn instanceof WebInstallPlugIn, String.valueOf(plugIn));
	}
}
