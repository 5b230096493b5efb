/*
 * Registers the Oracle JDBC aspect with the AOP plug-in during initialization, then adds an
 * extension to this plug-in's class loader that hands back the calling thread's context class
 * loader. The constructor only logs at debug level.
 */
package com.sydalia.javaperf.aop.oracle.jdbc;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

/**
 * Plug-in that instruments the oracle JDBC connections to send color to
 * Oracle DB.
 */
public class OracleJdbcPlugIn extends AbstractPlugIn {

	public OracleJdbcPlugIn() {
		if(BootstrapTrace.getInstance(this.getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)){
			BootstrapTrace.getInstance(this.getClass()).log(BootstrapTraceLevel.DEBUG, this, "initializing the OracleJdbcPlugIn" );
		}
	}
	@Override
	protected void initialize() throws Exception {
		if(BootstrapTrace.getInstance(this.getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)){
			BootstrapTrace.getInstance(this.getClass()).log(BootstrapTraceLevel.DEBUG, this, "Registering com.sydalia.javaperf.aop.oracle.jdbc.OracleJdbcAspect" );
		}
		// One shared OracleJdbcAspect instance is registered, keyed by its fully qualified class
		// name.
		AOPPlugIn.getAOPPlugIn().registerMethodAspect("com.sydalia.javaperf.aop.oracle.jdbc.OracleJdbcAspect", new OracleJdbcAspect());

		Thread.currentThread().getContextClassLoader();

		PlugInClassLoaderExtension extension = new PlugInClassLoaderExtension() {
			@Override
			public ClassLoader getClassLoader () {
				// Read on each call rather than captured at registration, so the loader returned
				// belongs to whichever thread asks.
				return Thread.currentThread().getContextClassLoader();
			}

		};
		getPlugInContext().getPlugInClassLoader().addPlugInClassLoaderExtension(extension);
	}
}
