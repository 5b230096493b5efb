package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A factory that returns all data sources from the list of registered data
 * sources.
 *
 */
public class AggregatorDataSourceFactory
{
	private static final Trace trace = Trace.getInstance(AggregatorDataSourceFactory.class);

	private static AggregatorDataSourceFactory factory = new AggregatorDataSourceFactory();

	/**
	 * This is static and unsynchronized, so two racing first calls could both register the data
	 * source.
	 */
	private static boolean leakSeekerDataSourceAdded = false;

	/**
	 * This cache is keyed by class name. Only instances that were created successfully are stored,
	 * so failed classes are retried on every call.
	 */
	private Map dataSourceInstanceCache = Collections.synchronizedMap(new HashMap());

	/**
	 * Returns the singleton instance of this factory
	 *
	 */
	public static AggregatorDataSourceFactory getInstance()
	{
		return factory;
	}

	/**
	 * Method to obtain all data sources. Registers them only once, we don't need to ask repeatedly
	 *
	 * @param sink
	 *            The aggregator to add the data sources to
	 *
	 */
	public void getAllDataSources(AggregatorDataSink sink)
	{

		/*
		 * Currently, this is just hardcoded to add LeakSeeker.
		 */

		if (!leakSeekerDataSourceAdded && System.getProperty("leakseeker.runtime.enabled") != null)
		{
			// record that we've added the data source so we don't bother adding it again
			leakSeekerDataSourceAdded = true;
			trace.log(TraceLevel.INFO, "LeakSeeker: data source added");
			// getDataSource may return null, and that null is passed straight to the sink. The
			// flag is already set, so no second attempt is made.
			sink.registerDataSource(getDataSource("com.sydalia.javaperf.leakseeker.LeakSeekerDataSource"));
		}
	}

	/**
	 * Returns the cached or newly created data source instance of the given class,
	 * or null if it cannot be created.
	 *
	 */
	public AggregatorDataSource getDataSource(String classname)
	{
		Class clazz = null;
		Object obj = null;
		AggregatorDataSource retVal = null;

		// This check and the later put are separate operations, so two threads can each create an
		// instance. The last put wins.
		if ((obj = dataSourceInstanceCache.get(classname)) == null)
		{
			try
			{
				clazz = Class.forName(classname);
				// This needs a public no-argument constructor. Any failure falls into the generic
				// catch below and yields null.
				obj = clazz.newInstance();

				if (obj instanceof AggregatorDataSource)
				{
					retVal = (AggregatorDataSource) obj;

					dataSourceInstanceCache.put(classname, retVal);
				}
				else
				{
					// A class of the wrong type is logged and not cached, so the load and the
					// instantiation are repeated on each call.
					trace.log(TraceLevel.ERROR, "Class \"" + classname + "\" is not an AggregatorDataSource");
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				trace.log(TraceLevel.ERROR, "Class: \"" + classname + "\" not found: " + cnfe.toString(), cnfe);
			}
			catch (Exception e)
			{
				trace.log(TraceLevel.ERROR, "Error obtaining instance of class: \"" + classname + "\"", e);
			}
		}
		else
		{
			retVal = (AggregatorDataSource) obj;
		}

		return retVal;
	}
}
