package com.sydalia.javaperf.aop.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.aop.AOP;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.plugin.PlugInManager;

import org.junit.jupiter.api.Test;

/**
 * The MVC plug-in, loaded from the build's installed home, after a Struts 2 action mapper has
 * mapped a request: the mapping's action name is kept for the request's thread.
 */
class MVCPlugInTest {

	private static final String ASPECT = "com.sydalia.javaperf.aop.mvc.Struts2ActionMappingAspect";

	/**
	 * Returned as the mapper's result; its getName gives the action name kept for the thread.
	 */
	public static class ActionMapping {
		public String getName() {
			return "checkout";
		}
	}

	@Test
	void theMappedActionIsKeptForTheThread() throws Throwable {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.mvc") instanceof MVCPlugIn);
		// Kept so the first check can tell that a null mapping changed nothing.
		Object before = Logger.struts2Action.get();
		try {
			// a request that maps to no action leaves the name as it was
			AOP.getAOP().postinvoke(ASPECT, null, 0, new Object[0], (Object)null);
			assertEquals(before, Logger.struts2Action.get());

			ActionMapping mapping = new ActionMapping();
			// postinvoke must hand back the mapper's own result, so the aspect cannot replace the
			// mapping.
			assertSame(mapping, AOP.getAOP().postinvoke(ASPECT, null, 0, new Object[0], mapping));
			assertEquals("checkout", Logger.struts2Action.get());
		} finally {
			// Cleared so the name does not leak into later tests run on this thread.
			Logger.struts2Action.remove();
		}
	}
}
