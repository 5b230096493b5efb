/*
 * Holds a WebSphere AdminService handle for a metrics connector. The constructor reads the trimmed
 * "servername" parameter from the connector context. connect() then gets the AdminService from
 * AdminServiceFactory and sets the connected flag, which isConnected and getAdminService report.
 * Failures are logged at ERROR and rethrown.
 */
package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.sydalia.javaperf.metrics.plugin.connector.ConnectorContext;
import com.sydalia.javaperf.metrics.plugin.management.Parameters;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class LocalWASConnector
{
	/**
	 * ownClass is declared below without an initializer, so it is still null here; the class is
	 * loaded by name and cached in ownClass.
	 */
	private static final Trace trace = Trace.getInstance(LocalWASConnector.ownClass == null ? (LocalWASConnector.ownClass = classForName("com.sydalia.javaperf.metrics.websphere.LocalWASConnector")) : LocalWASConnector.ownClass);

	private boolean verbose;
	private AdminService adminService = null ;
	private boolean connected = false;
	private String serverName    = "default server";
	
	public LocalWASConnector( ConnectorContext cntx) throws Throwable
	{
		// Read once, so a trace level changed later does not affect this instance.
		this.verbose = trace.isTraceLevelEnabled (TraceLevel.VERBOSE);

		if (verbose)
			trace.log(TraceLevel.VERBOSE , "In constructor");
		try{
		Parameters paramsIn = cntx.getParameters();
		// If getString returns null, trim throws; the catch logs and rethrows it.
		this.serverName = (paramsIn.getString("servername")).trim();

		if(verbose)
				trace.log(TraceLevel.VERBOSE, "servername: " + this.serverName);
		}catch(Throwable t) {
			trace.log(TraceLevel.ERROR, "constructor: exception" , t);
			throw t ;
		}
	}

	public void connect()
		throws Throwable
	{
		initAdminService() ;
	}

	public String getServerName(){
		return this.serverName ; 
	}

	public boolean isConnected(){
		return this.connected ;
	}

	/**
	 * Method Name : initAdminService()
	 *
	 * Initializes the local AdminService.
	 */
        public void initAdminService()
                throws Throwable
        {
		try {
			this.adminService	= AdminServiceFactory.getAdminService ();
			if(verbose)
				trace.log(TraceLevel.VERBOSE, "AdminService Connection Successful" );
			// Set only after the factory call returns without throwing, and never reset to false.
			this.connected = true ;
		} catch (Throwable ex) {
			trace.log(TraceLevel.ERROR, " AdminService Connection Creation Failed " );
			trace.log(TraceLevel.ERROR, "initAdminService: exception" , ex);
			throw ex ;
		}
        }

	/**
	 * Returns false only for null or "", so "  " returns true.
	 */
	public boolean isNotNull(String str){
		if(str==null)
			return false ;
		else if(str.equals(""))
			return false ;
		else
			return true ;
	}

	/**
	 * Method Name : getAdminService()
	 *
         * Returns the AdminService object.
	 */
	public AdminService getAdminService(){
		// Stays null until connect succeeds.
		return this.adminService ;
	}

	 	static Class ownClass;

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Turns the checked ClassNotFoundException into an Error that keeps it as the cause,
			// so the static initializer of trace fails.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
