package com.sydalia.javaperf.aop.ejb3.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.aop.AOP;
import com.sydalia.javaperf.log.LogRecorder;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.util.Arrays;

import org.jboss.ejb3.EJBContainerInvocation;
import org.junit.jupiter.api.Test;

/** The JBoss EJB3 plug-in, loaded from the build's installed home, logs the bean method of a container call. */
class Ejb3JbossPlugInTest {

	private static final String ASPECT = "com.sydalia.javaperf.aop.ejb3.jboss.Ejb3JbossAspect";

	/**
	 * The bean method given to the invocation; public, so getMethod finds it.
	 */
	public void transfer() {
	}

	@Test
	void aContainerCallIsLoggedUnderItsBeanClassAndMethod() throws Throwable {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.ejb3.jboss") instanceof Ejb3JbossPlugIn);
		Object[] call = {null, new EJBContainerInvocation(getClass().getMethod("transfer"))};

		try (LogRecorder log = new LogRecorder(3)) {
			AOP.getAOP().preinvoke(ASPECT, null, 0, call);
			// another kind of invocation, or one without a method, is not logged
			AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {null, "no invocation"});
			AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {null, new EJBContainerInvocation(null)});
			AOP.getAOP().postinvoke(ASPECT, null, 0, call, (Object)null);

			String bean = getClass().getName() + ".transfer null";
			// The other two preinvokes record nothing: only the first call's begin and its end are
			// left.
			assertEquals(Arrays.asList("begin EJB " + bean, "end EJB " + bean), log.events);
		}
	}
}
