package com.sydalia.javaperf.j2c.management.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.plugin.PlugInManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** The management plug-in, loaded by the plug-in manager, hands commands to the processors its descriptor names. */
class ManagementPlugInTest {

	private final ManagementPlugIn plugIn = (ManagementPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.j2c.management");
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Test
	void theStatusCommandAnswersWithTheCollectorsJVMs() {
		assertTrue(plugIn.processCommand("GetJvmStatus", new ArrayList(), out));
		String xml = out.toString();
		assertTrue(xml.startsWith("<result type=\"SUCCESS\"") && xml.contains("<jvms>"), xml);
	}

	@Test
	void aCommandThatNoProcessorHasIsAnsweredWithAnError() {
		assertFalse(plugIn.processCommand("NoSuchCommand", new ArrayList(), out));
		assertTrue(out.toString().contains("Unknown command"), out.toString());
	}
}
