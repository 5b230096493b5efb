package com.sydalia.javaperf.tac.oracleapps.interfaces;

import com.sydalia.javaperf.tac.config.OAConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Lazily builds the single OAAdminInterface, loading the implementation class named by a system
 * property.
 */
public class OAManagerFactory {



	private static OAAdminInterface tacManager;
    private final static String TAC_MGR_IMPL = "com.sydalia.javaperf.tac.oracleapps.OAManager";
    private static OAConfigurationManager configManager ;
    private static Trace trace = Trace.getInstance(
            OAManagerFactory.loadClass("com.sydalia.javaperf.tac.oracleapps.interfaces.OAManagerFactory")); //$NON-NLS-1$



	static {
		
		try {
			configManager= OAConfigurationManager.getInstance();		
		}
		catch (Throwable t) {
			configManager=null;
			trace.log(TraceLevel.ERROR, "Failed to obtain ConfigurationManager instance.", t); //$NON-NLS-1$
		}

	}

	/**
	 * On any failure this logs and returns the current field, which is null if creation never
	 * succeeded; the check-then-create is synchronized.
	 */
	public static synchronized OAAdminInterface getOAManager() throws Exception {
		try {
			trace.log(TraceLevel.VERBOSE, "getting OAManager."); //$NON-NLS-1$

			if (tacManager==null) {
				trace.log(TraceLevel.VERBOSE, "Creating new OAManager."); //$NON-NLS-1$
				ClassLoader concl = Thread.currentThread().getContextClassLoader();
				Class tacMgrClass=null;
                // The property lets a different implementation be substituted; without it the
                // default class name is used.
                String ta = System.getProperty("indepth.j2ee.tac.mgr.impl", TAC_MGR_IMPL); //$NON-NLS-1$
				trace.log(TraceLevel.VERBOSE, "Loading OA Manager "+ta); //$NON-NLS-1$

                tacMgrClass = Class.forName(ta);
				trace.log(TraceLevel.VERBOSE, "Creating new instance of "+tacMgrClass); //$NON-NLS-1$
				Object o = tacMgrClass.newInstance();

                trace.log(TraceLevel.VERBOSE, "Casting " +o); //$NON-NLS-1$
				OAAdminInterface mgr = (OAAdminInterface) o;
 				trace.log(TraceLevel.VERBOSE, "Initializing "+mgr); //$NON-NLS-1$

 				// If the static block failed, configManager is null here and this throws; the
 				// catch below swallows it, and tacManager is only assigned after initialization
 				// succeeds.
 				mgr.initPersistors(configManager.getJvmName(),configManager.getDataDirectory(),configManager.getMaxDataFiles());
 				tacManager = mgr;
			}
		}

		catch (Throwable t) {
			t.printStackTrace();
			trace.log(TraceLevel.ERROR, "Error getting TACAdminInterface.", t); //$NON-NLS-1$
		}

		return tacManager; 
	}

    /**
     * Converts a missing class into NoClassDefFoundError so it can be used in a static field
     * initializer, which cannot throw checked exceptions.
     */
    static Class loadClass(String name) { 
        try { 
            return Class.forName(name); 
        } catch (ClassNotFoundException e) { 
            throw (NoClassDefFoundError) 
                new NoClassDefFoundError().initCause(e); 
        } 
    } 
}
