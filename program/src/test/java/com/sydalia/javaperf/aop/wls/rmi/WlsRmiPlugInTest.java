package com.sydalia.javaperf.aop.wls.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.aop.AOP;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.plugin.PlugInManager;

import javax.management.MBeanServer;

import org.junit.jupiter.api.Test;

/**
 * The WebLogic RMI plug-in, loaded from the build's installed home, on an incoming T3 call: the
 * call's descriptor and message are shaped as the server's dispatcher hands them over.
 */
class WlsRmiPlugInTest {

	private static final String ASPECT = "com.sydalia.javaperf.aop.wls.rmi.ExtractRMIServerInfoAspect";

	@Test
	void anIncomingCallToAnApplicationClassIsMarkedAsAnEntryPoint() throws Throwable {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.wls.rmi") instanceof WlsRmiPlugIn);
		// The aspect gets these objects in the dispatcher's shape, so the field names header, src,
		// invokableId, implClass and signature must stay as they are.
		MsgAbbrevInputStream message = new MsgAbbrevInputStream();
		// Cleared so the first check starts from the thread's initial value of 0.
		Logger.smartlinkClientServerIndication.remove();

		// a call to the server's own management classes is left alone
		AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {null, new MethodDescriptor(MBeanServer.class, "getAttribute()"), message});
		assertEquals(0, Logger.smartlinkClientServerIndication.get());

		// The test class itself stands for an application class, unlike the server's management
		// interface above.
		AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {null, new MethodDescriptor(WlsRmiPlugInTest.class, "placeOrder(int)"), message});
		assertEquals(4, Logger.smartlinkClientServerIndication.get());
		assertEquals(Logger.NODE_CONNECTIVITY_ENTRY_POINT, LoggerDTO.getLoggerPassedData().getConnectivityIndication());
		// Thread state is cleared after the end event so later tests on this thread start clean.
		AOP.getAOP().postinvoke(ASPECT, null, 0, new Object[0], (Object)null);
		Logger.smartlinkClientServerIndication.remove();
		LoggerDTO.clearPassedData();
	}

	static class MethodDescriptor {
		Object implClass;
		String signature;

		MethodDescriptor(Class implClass, String signature) {
			this.implClass = implClass;
			this.signature = signature;
		}

		/**
		 * The signature is also what the descriptor gives as text.
		 */
		public String toString() {
			return signature;
		}
	}

	static class MsgAbbrevInputStream {
		Object header = new Header();
	}

	static class Header {
		Object src = "client.example:7001";
		Object invokableId = "271";
	}
}
