package com.sydalia.javaperf.j2c.rmi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel;
import com.sydalia.javaperf.j2c.rmi.J2CRMIPlugIn;

import org.junit.jupiter.api.Test;

/** The RMI plug-in, loaded by the plug-in manager from the installed home, makes the collector's command channels and result wrappers. */
class J2CRMIPlugInTest {

	@Test
	void theManagerLoadsItAndItMakesTheCollectorsChannelsAndWrappers() throws Exception {
		J2CRMIPlugIn plugIn = J2CRMIPlugIn.getInstance();
		// getInstance is declared on the rmi type, but the object must be the plug-in package's
		// class of the same name, which shows it came from the manager.
		assertTrue(plugIn instanceof com.sydalia.javaperf.j2c.rmi.plugin.J2CRMIPlugIn, String.valueOf(plugIn));

		CollectorClientCommandChannel channel = plugIn.createCollectorClientCommandChannel("admin", "localhost");
		assertEquals("admin", channel.getChannelId());
		assertEquals("localhost", channel.getHostName());
		// A round trip: the wrapped text of one wrapper is fed to a second, whose unwrap must give
		// back the type.
		assertEquals("SUCCESS", plugIn.createXMLResultWrapper(plugIn.createXMLResultWrapper("<jvms/>").wrap("SUCCESS", "none"))
				.unwrap().getResultType());
	}
}
