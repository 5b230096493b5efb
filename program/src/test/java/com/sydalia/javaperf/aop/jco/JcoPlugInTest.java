package com.sydalia.javaperf.aop.jco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.mw.jco.JCO;
import com.sydalia.javaperf.aop.AOP;
import com.sydalia.javaperf.log.LogRecorder;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The JCo plug-in, loaded from the build's installed home, logs the RFC calls of a JCo client. */
class JcoPlugInTest {

	private static final String ASPECT = "com.sydalia.javaperf.aop.jco.JcoInfoAspect";

	@Test
	void anRfcCallIsLoggedWithTheSystemOfItsClient() throws Throwable {
		// The aspect is only reachable once the plug-in manager has loaded the JCo plug-in from
		// the installed home.
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.jco") instanceof JcoPlugIn);
		Properties settings = new Properties();
		settings.setProperty("sysid", "PRD");

		try (LogRecorder log = new LogRecorder(12)) {
			// The client comes first and the function name second; the client's sysid setting is
			// what ends the begin event as PRD.
			AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {new JCO.Client(settings), "BAPI_USER_GET_DETAIL"});
			// what is no JCo client gives no system, and NUL stands for it
			AOP.getAOP().postinvoke(ASPECT, null, 0, new Object[] {"no client", "RFC_PING"}, (Object)null);

			// The begin event comes from preinvoke and the end event from postinvoke, each ending
			// with the system.
			assertEquals(Arrays.asList(
				"begin SAP RFC com.sap.mw.jco.JCO.Client.execute BAPI_USER_GET_DETAIL PRD",
				"end SAP RFC com.sap.mw.jco.JCO.Client.execute RFC_PING NUL"), log.events);
		}
	}
}
