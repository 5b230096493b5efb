/*
 * Loads IVP scripts from an XML file in a temporary folder and checks the messages
 * generateIVPScriptMessages makes from them. A script that exits 0 gives an info message and one
 * that fails gives an error message, followed by a closing list message. A missing file gives a
 * load failure and a null list. Loading and message generation go through static state, so each
 * test loads its own file first.
 */
package com.sydalia.pulse.pulseInfra.ivp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IVPScriptTest {

	/**
	 * Each script runs sh -c with the given command line, so the test needs a Unix shell.
	 */
	private static String script(String key, String shellCommand) {
		return "<ivp-script><key>" + key + "</key><description>" + key + " check</description><is-public>yes</is-public>"
				+ "<unix-cmdline><command>sh</command><arg>-c</arg><arg>" + shellCommand + "</arg></unix-cmdline></ivp-script>";
	}

	@Test
	void runsTheScriptsOfTheFileIntoMessages(@TempDir File dir) throws Exception {
		File xml = new File(dir, "ivp.xml");
		Files.write(xml.toPath(), ("<root><ivp-scripts>" + script("disk.space", "echo enough space")
				+ script("db.listener", "echo listener down; exit 3") + "</ivp-scripts></root>").getBytes("UTF-8"));
		IVPScript.loadIVPScriptsXmlFile(xml.getPath());

		ArrayList<IVPMessage> messages = IVPScript.generateIVPScriptMessages();

		// Two script messages plus the trailing list message.
		assertEquals(3, messages.size());
		assertTrue(messages.get(0) instanceof IVPInfoMessage);
		assertTrue(messages.get(0).toString().contains("IVPScript sucessfull,  stdout:\nenough space"), messages.get(0).toString());
		assertTrue(messages.get(1) instanceof IVPScriptErrorMessage);
		assertTrue(messages.get(1).toString().contains("listener down"));
		assertTrue(messages.get(2).toString().contains("ivpScripts list (Unix)"));
	}

	@Test
	void aMissingFileIsReportedAsALoadFailure(@TempDir File dir) {
		IVPScript.loadIVPScriptsXmlFile(new File(dir, "ivp.xml").getPath());

		ArrayList<IVPMessage> messages = IVPScript.generateIVPScriptMessages();

		// The load failure plus the list message, which shows the list as null.
		assertEquals(2, messages.size());
		assertTrue(messages.get(0).toString().contains("ivpScripts.loadConfiguration"));
		assertTrue(messages.get(1).toString().contains("ivpScripts=null"));
	}
}
