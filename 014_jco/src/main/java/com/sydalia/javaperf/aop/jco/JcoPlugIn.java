/*
 * Plug-in entry point. initialize registers the four JCO method aspects with the shared AOP
 * plug-in under their fully qualified class names. It then extends the plug-in class loader so
 * that it also searches the current thread's context class loader. The constructor and initialize
 * log only when bootstrap tracing is at DEBUG.
 */
package com.sydalia.javaperf.aop.jco;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

public class JcoPlugIn extends AbstractPlugIn
{
	public JcoPlugIn()
	{ 
		if( BootstrapTrace.getInstance( getClass() ).isBootstrapTraceLevelEnabled( BootstrapTraceLevel.DEBUG ) )
		{
			BootstrapTrace.getInstance( getClass() ).log( BootstrapTraceLevel.DEBUG, this, "initializing the JcoPlugIn" );
		}
	}
	
	@Override
	protected void initialize() throws Exception
	{
		if( BootstrapTrace.getInstance( getClass() ).isBootstrapTraceLevelEnabled( BootstrapTraceLevel.DEBUG ) )
		{
			BootstrapTrace.getInstance( getClass() ).log( BootstrapTraceLevel.DEBUG, this, "Registering com.sydalia.javaperf.aop.jco.ExtractServerInfoAspect" );
		}
		
		// uses the AOP plugin to register the method aspects...
		AOPPlugIn.getAOPPlugIn().registerMethodAspect( "com.sydalia.javaperf.aop.jco.JcoInfoAspect", new JcoInfoAspect() );
		// Each aspect is created once here, and that single instance is registered for its name.
		AOPPlugIn.getAOPPlugIn().registerMethodAspect( "com.sydalia.javaperf.aop.jco.JcoInfoAspectConn", new JcoInfoAspectConn() );
		AOPPlugIn.getAOPPlugIn().registerMethodAspect( "com.sydalia.javaperf.aop.jco.AsynchronousJcoInfoAspect", new AsynchronousJcoInfoAspect() );
		AOPPlugIn.getAOPPlugIn().registerMethodAspect( "com.sydalia.javaperf.aop.jco.DebugInfoAspect", new DebugInfoAspect() );
		
		Thread.currentThread().getContextClassLoader();
		// lets the plug-in class loader also search the thread's context class loader
		getPlugInContext().getPlugInClassLoader().addPlugInClassLoaderExtension(new PlugInClassLoaderExtension()
			{

				@Override
				public ClassLoader getClassLoader()
				{
					// This is evaluated on each call, so the loader returned belongs to whichever
					// thread is asking at that moment, not to the thread that ran initialize.
					return Thread.currentThread().getContextClassLoader();
				}
			});
	}

}
