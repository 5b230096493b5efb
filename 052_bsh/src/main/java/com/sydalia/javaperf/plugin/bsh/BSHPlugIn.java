/*
 * Wraps a plug-in whose class is named by the context's plugin.class setting. initialize builds a
 * BeanShell interpreter on the plug-in class loader, evaluates a constructor call for that class
 * and hands the context to the new instance. getPlugIn returns that instance, and destroy takes
 * the context back from it, so destroy expects initialize to have run first.
 */
package com.sydalia.javaperf.plugin.bsh;

import bsh.Interpreter;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugIn;
import com.sydalia.javaperf.plugin.PlugInAdapter;
import com.sydalia.javaperf.plugin.PlugInContext;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.InputStream;

public class BSHPlugIn extends AbstractPlugIn implements PlugInAdapter {
	
	public BSHPlugIn() {
		super();
	}

	protected void initialize(PlugInContext context) throws Exception {
		interpreter =  new Interpreter();
		// Both the class manager and the interpreter get the plug-in loader, so names in evaluated
		// scripts resolve against the plug-in's classes.
		interpreter.getClassManager().setClassLoader(context.getPlugInClassLoader());
		interpreter.setClassLoader(context.getPlugInClassLoader());
		// Exposes the shared static trace to scripts under the variable name trace.
		interpreter.set("trace", trace);	//$NON-NLS-1$
		// import commonly used classes
		interpreter.getNameSpace().importClass(TraceLevel.class.getName());
		
		String pluginClassName = context.getString("plugin.class"); //$NON-NLS-1$
		
		Thread thread = Thread.currentThread();
		ClassLoader contextClassLoader = thread.getContextClassLoader();
		InputStream is = null;
		try {
			// The context loader is swapped only while constructing; the finally block restores
			// the caller's loader even when eval throws.
			thread.setContextClassLoader(context.getPlugInClassLoader());
			// For plugin.class set to a.B, this evaluates the text return new a.B(); and casts the
			// result.
			plugIn = (PlugIn)interpreter.eval("return new " + pluginClassName + "();"); //$NON-NLS-1$ //$NON-NLS-2$
			plugIn.setPlugInContext(context);
		} catch(Throwable error) {
			// Errors are logged and not rethrown, so initialize returns normally and plugIn stays
			// unset if construction failed.
			trace.log(TraceLevel.ERROR, this, "unexpected", error);
		} finally {
			thread.setContextClassLoader(contextClassLoader);
			if (is != null) {
				try {
					is.close();
				} catch (Throwable t) {
					// do nothing
				}
			}
		}
		
	}

	public PlugIn getPlugIn() {
		return plugIn;
	}

	protected void destroy() throws Exception {
		plugIn.unsetPlugInContext();
	}

	private static final Trace trace = Trace.getInstance(BSHPlugIn.class); 

	private Interpreter interpreter;

	private PlugIn plugIn;
}
