package com.sydalia.javaperf.leakseeker;

import com.sydalia.javaperf.lib.aggregator.AggregatorDataSink;
import com.sydalia.javaperf.lib.aggregator.AggregatorDataSource;
import com.sydalia.javaperf.trace.Trace;

import java.util.List;

/**
 * Class that encapsulates a LeakSeeker aggregator.
 */
public class LeakSeekerDataSource implements AggregatorDataSource {

	/**
	 * Logger initialization.
	 */
	private static Trace trace = Trace.getInstance(LeakSeekerDataSource.class);

	/**
	 * LeakSeeker Runtime PlugIn.
	 */
	private LeakSeekerRuntimePlugIn runtime = null;

	/**
	 * Boolean that indicates whether LeakSeeker has yet been initialized.
	 */
	private static boolean isInitialized = false;

	/**
	 * ID of this aggregator instance, taken from the time of initialization. Used to track the same collections across multiple data packets.
	 */
	private static long instanceID = -1;

	/**
	 * Method used to generate Leakinfo objects, which are collected by the LeakSeeker Aggregator.
	 * 
	 * It basically needs to do the following: 1. Get data (such as leak information) using LeakSeekerRuntimePlugIn 2. Package data (+ other information) using some
	 * AggregatorData class
	 */
	public void collectData(AggregatorDataSink sink) {
		// The first call fetches the runtime plugin and fixes the instance ID for the rest of the
		// JVM's life.
		initialize();

		// create the custom class that stores the data used by the LeakSeeker Aggregator
		LeakSeekerData lsd = new LeakSeekerData();

		// retrieve the list representing the leak information from the runtime plugin
		List leakInfoObjs = runtime.getLeakInfoObjectsFromRuntime();

		lsd.setLeakInfoList(leakInfoObjs);
		// Every packet carries the same ID, the start time in milliseconds, so packets from one
		// run can be told apart from a later run.
		lsd.setInstanceID(instanceID);

		// send the data
		sink.sendData(lsd);
	}

	/**
	 * Runs once to initialize LeakSeekerDataSource-- gets the reference to the LeakSeekerRuntime plugin and sets the instance ID.
	 */
	public void initialize() {
		// The flag is static but runtime is per instance, so each instance fetches its own
		// runtime while the instance ID is set only once.
		if (runtime == null) {
			// get reference to the runtime
			runtime = LeakSeekerRuntimePlugIn.getInstance();
		}
		if (!isInitialized) {
			// Store the instance ID
			isInitialized = true;
			instanceID = System.currentTimeMillis();
		}
	}
}
