package com.sydalia.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.aop.AOP;
import com.sydalia.javaperf.log.LogRecorder;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The portal plug-in, loaded from the build's installed home, around a generic portlet's request:
 * the request is logged under the portlet's name.
 */
class PortletPlugInTest {

	/**
	 * The aspect is given by name, and preinvoke and postinvoke look it up under this string.
	 */
	private static final String ASPECT = "com.sydalia.portal.javax.portlet.ExtractGenericPortletNameAspect";

	public static class QuotePortlet {
		/**
		 * The name the log lines are expected to carry.
		 */
		public String getPortletName() {
			return "QuoteBoard";
		}
	}

	@Test
	void aPortletRequestIsLoggedUnderThePortletsName() throws Throwable {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.portal") instanceof PortletPlugIn);

		// The recorder is closed when the block ends.
		try (LogRecorder log = new LogRecorder(6)) {
			AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {new QuotePortlet()});
			AOP.getAOP().postinvoke(ASPECT, null, 0, new Object[] {new QuotePortlet()}, (Object)null);
			// what has no portlet name is not logged
			AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {"no portlet"});
			AOP.getAOP().postinvoke(ASPECT, null, 0, new Object[] {"no portlet"}, (Object)null);

			// Only QuotePortlet's begin and end are recorded; the plain string adds nothing.
			assertEquals(Arrays.asList("begin Portlet QuoteBoard.  null", "end Portlet QuoteBoard.  null"), log.events);
		}
	}
}
