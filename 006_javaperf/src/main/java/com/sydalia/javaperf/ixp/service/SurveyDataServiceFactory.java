package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.ixp.interfaces.ISurveyDataService;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * An implementation of the Service Factory for creating an {@link ISurveyDataService}.
 * Assumes the implementation can be created via a no-arg constructor.
 * Fetches the implementation class name from BootStrapProperties via a
 * property com.sydalia.javaperf.ixp.serviceimpl, or loads the default of
 * SurveyDataServiceImpl if not found.
 *
 */
public class SurveyDataServiceFactory
{
	/** Property to lookup */
	protected static final String SERVICE_IMPL_PROPERTY = "com.sydalia.javaperf.ixp.serviceimpl";
	/** Default implementation class */
	protected static final String DEFAULT_IMPL_NAME = "com.sydalia.javaperf.ixp.service.SurveyDataServiceImpl";
	
	/** Trace Instance, set when the factory instance is created */
	private static Trace trace;

	/**
	 * Gets the instance of SurveyDataServiceFactory.
	 * 
	 * @return an instance of SurveyDataServiceFactory 
	 */
	public static SurveyDataServiceFactory getInstance()
	{
		// The holder class defers building the factory, and so the trace, to the first call; the
		// JVM's class initialisation makes that thread-safe.
		return StaticInstanceHelper.theInstance;
	}	
	
	/**
	 * Gets an {@link ISurveyDataService}, as specified via the
	 * {@link BootstrapProperties} for the key "com.sydalia.javaperf.ixp.serviceimpl".
	 * @return an ISurveyDataService instance
	 */
	public ISurveyDataService getService()
	{
		ISurveyDataService service = null;
		
		try
		{
			// The returned loader is discarded; Class.forName below loads with this class's own
			// loader.
			Thread.currentThread().getContextClassLoader();
			String className = BootstrapProperties.getInstance()
					.getProperty(SERVICE_IMPL_PROPERTY,DEFAULT_IMPL_NAME);
			
			trace.log(TraceLevel.VERBOSE,"Loading ISurveyDataService " + className);
			Class serviceClass = Class.forName(className);
			
			trace.log(TraceLevel.VERBOSE,"Creating new instance of " + serviceClass);
			// Requires a public no-argument constructor.
			Object instance = serviceClass.newInstance();
			
			trace.log(TraceLevel.VERBOSE,"Casting " + instance);
			// A class that does not implement ISurveyDataService fails here with a
			// ClassCastException.
			service = (ISurveyDataService)instance;
			
			trace.log(TraceLevel.VERBOSE,"Initializing " + service);
		}
		catch (Throwable thri)
		{
			// Any failure, including Errors, is caught, logged and turned into a null return, so
			// callers must check for null.
			thri.printStackTrace();
			trace.log(TraceLevel.ERROR,"Error getting ISurveyDataService.",thri);
		}
		
		return service;
	}	

	/** Static Factory instance via lazy initialization */
	private static class StaticInstanceHelper
	{
	    static SurveyDataServiceFactory theInstance = new SurveyDataServiceFactory();
	}

	/**
	 * Cannot instantiate externally.
	 */
	protected SurveyDataServiceFactory()
	{
		super();
		// trace is static but set in this constructor, so it is only ready once getInstance has
		// made the instance.
		trace = Trace.getInstance(SurveyDataServiceFactory.class);
	}

}
