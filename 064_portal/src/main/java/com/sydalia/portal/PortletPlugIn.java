/*
 * Plug-in that registers three portlet-naming method aspects with the singleton from
 * AOPPlugIn.getAOPPlugIn(). Each aspect is keyed by a string equal to that aspect's own fully
 * qualified class name. The constructor only writes a debug trace line, and all registration
 * happens in initialize.
 */
package com.sydalia.portal;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.portal.bea.netuix.servlets.controls.window.window.ExtractPortletTitleAspect;
import com.sydalia.portal.javax.portlet.ExtractGenericPortletNameAspect;
import com.sydalia.portal.org.apache.jetspeed.portlet.portletconfig.ExtractPortletNameAspect;

public class PortletPlugIn extends AbstractPlugIn {

	public PortletPlugIn() {

		// The level check guards the log call, so the trace is only asked to write when debug
		// output is on.
		if (BootstrapTrace.getInstance(getClass())
				.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG))
			BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this,
					"initializing the PortletPlugIn");

	} // ctor

	/**
	 * Registers the aspects in a fixed order: Jetspeed config name, BEA window title, then generic
	 * portlet name. Nothing here catches exceptions, so a failing registration propagates and the
	 * aspects after it in the sequence are not registered.
	 */
	protected void initialize() throws Exception {

		// Jetspeed PortletConfig portlet name aspect

		String ExtractPortletNameAspectClassName = "com.sydalia.portal.org.apache.jetspeed.portlet.portletconfig.ExtractPortletNameAspect";

		// Building the message concatenates strings, so checking the level first skips that work
		// when debug is off.
		if (BootstrapTrace.getInstance(getClass())
				.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG))
			BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this,
					"Registering " + ExtractPortletNameAspectClassName);

		// The key string must stay identical to ExtractPortletNameAspect's package and class name,
		// because the aspect is registered under it.
		AOPPlugIn.getAOPPlugIn().registerMethodAspect(ExtractPortletNameAspectClassName,
				new ExtractPortletNameAspect());

		// BEA netuix window portlet title aspect

		String portletTitleAspectClassName = "com.sydalia.portal.bea.netuix.servlets.controls.window.window.ExtractPortletTitleAspect";

		if (BootstrapTrace.getInstance(getClass())
				.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG))
			BootstrapTrace.getInstance(getClass())
					.log(BootstrapTraceLevel.DEBUG, this, "Registering " + portletTitleAspectClassName);

		AOPPlugIn.getAOPPlugIn().registerMethodAspect(portletTitleAspectClassName,
				new ExtractPortletTitleAspect());

		// javax.portlet.GenericPortlet portlet name aspect

		String genericPortletNameAspectClassName = "com.sydalia.portal.javax.portlet.ExtractGenericPortletNameAspect";

		if (BootstrapTrace.getInstance(getClass())
				.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG))
			BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this,
					"Registering " + genericPortletNameAspectClassName);

		AOPPlugIn.getAOPPlugIn().registerMethodAspect(genericPortletNameAspectClassName,
				new ExtractGenericPortletNameAspect());

	} // initialize()

} // EOF
