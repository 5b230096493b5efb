/*
 * Serves the get-all-measurments command by creating a metrics command processor from the
 * management plug-in and invoking its runGetAllMetrics with the request's jvmName. It then replies
 * with the notifier's success response.
 */
package com.sydalia.javaperf.j2c.listener;

import com.sydalia.javaperf.plugin.PlugInHandle;
import com.sydalia.javaperf.plugin.PlugInID;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ServerClassDataInterface;

import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;

public class AddMetricsCommandProcessor implements NotifierCommandProcessor {
	
	private static final Trace trace = Trace.getInstance(AddMetricsCommandProcessor.class);
	public static final String MSG_ADD_METRICS = "get-all-measurments";
	private static final String JVM_NAME_TAG = "jvmName";

	
	private Class metricsCommandProcessor = null;
	private Method runGetAllMetrics = null;

	@SuppressWarnings("unchecked")
	public AddMetricsCommandProcessor() {
		// The class and method are resolved once through the plug-in's class loader. On failure
		// they are left null after logging, and process then refuses every request.
		try {
			PlugInHandle managementPlugin = PlugInManager.getInstance().getPlugInHandle(new PlugInID("com.sydalia.javaperf.j2c.management"));
			ClassLoader cl = managementPlugin.getPlugInClassLoader();
			metricsCommandProcessor = cl.loadClass("com.sydalia.javaperf.j2c.management.plugin.metrics.MetricsCommandProcessor");
			runGetAllMetrics= metricsCommandProcessor.getMethod("runGetAllMetrics", new Class[]{String.class});
		} catch (Exception e) {

			trace.log(TraceLevel.ERROR, "Error while creating add metrics command processor",
					e);
	
		}
	}

	public void process(String requestId, ServerClassDataInterface data, Document input)
			throws Exception {

		if (metricsCommandProcessor == null || runGetAllMetrics == null) {
			throw new Exception("Add metrics command processor not initialized");
		}
		// Get the jvm request details
		Element inputRoot = input.getRootElement();
		// getChildText returns null when jvmName is absent, and that null is passed on unchanged.
		String jvmName = inputRoot.getChildText(JVM_NAME_TAG);
		// A new processor object is created for every request, which needs an accessible
		// no-argument constructor on that class.
		Object instance = metricsCommandProcessor.newInstance();
		
		runGetAllMetrics.invoke(instance, new Object[]{jvmName});
		// The invoke result is not examined; the success reply is sent whenever invoke returns
		// without throwing.
		data.putXml(CollectorNotifier.getSuccessResponse());
	}
}
