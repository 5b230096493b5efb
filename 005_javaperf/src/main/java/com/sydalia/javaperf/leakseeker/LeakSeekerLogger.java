package com.sydalia.javaperf.leakseeker;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Class that collects and stores leak information
 */
public class LeakSeekerLogger {

	/**
	 * Boolean that indicates whether or not LeakSeekerLogger has been initialized.
	 */
	private static boolean isInitialized = false;

	/**
	 * These public fields are not read anywhere in this class.
	 */
	public static int TrackedObjectsCount = 20;
	public static int CollectionsAge = 60;// how soon(seconds) collection may be
											// sampled

	/**
	 * Logger initialization.
	 */


	protected static Trace trace = Trace.getInstance(LeakSeekerLogger.class);

	/**
	 * How often (in number of objects registered) to purge the collection list of "garbage collected" collections.
	 */
	private static final int PURGE_INTERVAL = 1000;

	/**
	 * Default maximum number of objects tracked at runtime.
	 */
	private static final int MAX_SAMPLE_SIZE = 10000;

	
	/**
	 * Reference to LeakSeekerRuntime AbstractPlugIn.
	 */
	private static LeakSeekerRuntimePlugIn runtime = null;

	/**
	 * Called once upon initialization. Gets the runtime plugin, loads the types used to classify registered objects and reads the tracking
	 * settings from the system properties.
	 */
	private static synchronized void initialize() {
		// The method is synchronized, so the first registration from any thread does the setup
		// once.
		if (!isInitialized) {
			runtime = LeakSeekerRuntimePlugIn.getInstance();

			// Load the types used to classify registered objects
			try {
				mapClass = Class.forName("java.util.Map");
				collectionClass = Class.forName("java.util.Collection");
				stringBufferClass = Class.forName("java.lang.StringBuffer");
			} catch (ClassNotFoundException cnfe) {
				trace.log(TraceLevel.ERROR, "Can't find Map or Collection types; ");

				mapClass = null;
				collectionClass = null;
				stringBufferClass = null;

			} finally {
				// The flag is set even if the types fail to load, so later calls never retry.
				isInitialized = true;
			}

			// Get the maximum tracked objects allowed. This function is needed
			// to prevent
			// the app from going out of memory when there is no leak.
			String maxTrackedObjectsStr = System.getProperty("leakseeker.runtime.maxTrackedObjects");
			if (maxTrackedObjectsStr != null) {
				// A value that is not a number or is negative falls back to 10000.
				try {
					maxTrackedObjects = Integer.parseInt(maxTrackedObjectsStr);
				} catch (NumberFormatException nfe) {
					maxTrackedObjects = MAX_SAMPLE_SIZE;
				}

				if (maxTrackedObjects < 0)
					maxTrackedObjects = MAX_SAMPLE_SIZE;
			}
			trace.log(TraceLevel.INFO, "LeakSeekerLogger: Max tracked objects=" + maxTrackedObjects);

			String val;

			val = System.getProperty("leakseeker.runtime.trackCollections.enabled");
			if (val != null)
				trackCollectionsEnabled = Boolean.valueOf(val).booleanValue();

			val = System.getProperty("leakseeker.runtime.trackArrays.enabled");
			if (val != null)
				trackArraysEnabled = Boolean.valueOf(val).booleanValue();

			val = System.getProperty("leakseeker.runtime.trackStringBuffers.enabled");
			if (val != null)
				trackStringBuffersEnabled = Boolean.valueOf(val).booleanValue();

			val = System.getProperty("leakseeker.runtime.trackObjects.enabled");
			if (val != null)
				trackObjectsEnabled = Boolean.valueOf(val).booleanValue();

			trace.log(TraceLevel.INFO, "LeakSeeker: runtime: trackCollectionsEnabled=" + trackCollectionsEnabled);
			trace.log(TraceLevel.INFO, "LeakSeeker: runtime: trackArraysEnabled=" + trackArraysEnabled);
			trace.log(TraceLevel.INFO, "LeakSeeker: runtime: trackStringBuffersEnabled=" + trackStringBuffersEnabled);
			trace.log(TraceLevel.INFO, "LeakSeeker: runtime: trackObjectsEnabled=" + trackObjectsEnabled);

			// With the default frequency of 100 the probability is 0.01, so about one object in a
			// hundred is sampled; a frequency of 0 gives Infinity, which samples everything.
			samplingProbability = 1 / ((double) samplingFrequency);
		}
	}

	/**
	 * Method that causes LeakSeeker to be less likely cause problems for the JVM if it is somehow misused or an user error is made. If there are more than
	 * maxTrackedObjects collections stored in the runtime at any given time, we stop tracking any new ones. Also purges the collections every
	 * PURGE_INTERVAL registered objects to prevent the runtime from holding an unreasonable number of elements.
	 */
	private static void purgeIfNeeded() {
		// Every 1000 registrations the runtime drops tracked entries that have been garbage
		// collected.
		objectMonitor++;
		if (objectMonitor >= PURGE_INTERVAL) {
			runtime.purgeCollected();
			objectMonitor = 0;
		}

		// Warn once when the tracking limit is reached
		if (runtime.getCurrentCount() >= maxTrackedObjects) {
			if (overflowWarning == false)
				if (runtime.getCurrentCount() >= maxTrackedObjects) {
					overflowWarning = true;
					trace.log(TraceLevel.WARNING, "LeakSeekerLogger: Tracked objects exceeds limit: " + maxTrackedObjects + ". Leakseeker output might be inaccurate.\n"
							+ "Set the Java system variable -Dleakseeker.runtime.maxTrackedObjects=<tracked-objs> to\n"
							+ "a larger number, or from the JVM Settings dialog select only one of\n"
							+ "Objects, Collections, Arrays, or String Buffers");
				}
		}
	}

	/**
	 * Called whenever a collection is instantiated.
	 * 
	 * @param collection
	 *            the collection being allocated
	 * @param site
	 *            the call site
	 */
	public static void registerCollection(Object collection, String site) {
		initialize();

		purgeIfNeeded();
		if (runtime.getCurrentCount() < maxTrackedObjects) {
			runtime.registerCollection(collection, site);
		}
	}

	/**
	 * Called whenever a StringBuffer is instantiated.
	 * 
	 * @param buff
	 *            the StringBuffer being allocated
	 * @param site
	 *            the call site
	 */
	public static void registerStringBuffer(Object buff, String site) {
		initialize();

		purgeIfNeeded();
		if (runtime.getCurrentCount() < maxTrackedObjects) {
			runtime.registerStringBuffer(buff, site);
		}

	}

	/**
	 * Called whenever a Map, Collection, StringBuffer, or other Object is instantiated; registers it according to its type.
	 * 
	 * @param o
	 *            the object being allocated
	 * @param site
	 *            the call site
	 */
	public static void registerChecked(Object o, String site) {

		initialize();

		purgeIfNeeded();

		if (runtime.getCurrentCount() < maxTrackedObjects) {

			Class clazz = o.getClass();

			// Map and Collection share the collection path; a Map is checked first, so it never
			// reaches the StringBuffer test.
			if (mapClass.isAssignableFrom(clazz) || collectionClass.isAssignableFrom(clazz)) {

				if (trackCollectionsEnabled) {
					runtime.registerCollection(o, site);
				}
			} else if (stringBufferClass.isAssignableFrom(clazz)) {
				if (trackStringBuffersEnabled) {
					runtime.registerStringBuffer(o, site);
				}
			} else if (trackObjectsEnabled) {
				// Plain objects are sampled only after the purge and limit check, unlike
				// registerObject, which samples first.
				if (Math.random() > samplingProbability) {
					return;
				}
				runtime.registerObject(o, site);
			}
		}
	}

	/**
	 * Called when an "Object instance" is created-- will turn into a leak candidate if other references are never freed
	 * 
	 * @param o
	 *            the Object being created
	 * @param site
	 *            the call site
	 */
	public static void registerObject(Object o, String site) {
		initialize();

		// Unsampled objects return before the purge counter is touched, so they do not count
		// toward the 1000-registration interval.
		if (Math.random() > samplingProbability) {
			return;
		}

		purgeIfNeeded();
		if (runtime.getCurrentCount() < maxTrackedObjects) {
			runtime.registerObject(o, site);
		}
	}

	/**
	 * Indicates that an array of arrays is being instantiated.
	 * 
	 * The first argument is the newly allocated array, while the other argument specifies the object type.
	 * 
	 * @param collection
	 *            the array being allocated
	 * @param site
	 *            the call site
	 * @param component
	 *            the type of the elements of the created array, including
	 *            square brackets for the number of dimensions. For example,
	 *            <code>String[][][]</code> is a three-dimensional array.
	 * @param dimensions
	 *            the number of dimensions in the array of arrays.
	 */
	public static void registerMultiArray(Object collection, String site, String component, int dimensions) {
		initialize();

		purgeIfNeeded();
		if (runtime.getCurrentCount() < maxTrackedObjects) {
			runtime.registerMultiArray(collection, site, component, dimensions);
		}
	}

	/**
	 * Indicates that an array is being instantiated.
	 * 
	 * The first argument is the newly allocated array, while the other object specifies the element type of the array.
	 * 
	 * @param collection
	 *            the array being created.
	 * @param site
	 *            the call site.
	 * @param component
	 *            the type of the array components.
	 */
	public static void registerArray(Object collection, String site, String component) {
		initialize();

		purgeIfNeeded();
		if (runtime.getCurrentCount() < maxTrackedObjects) {
			runtime.registerArray(collection, site, component);
		}
	}

	/**
	 * Keeps track of how many objects we have registered without purging the collections using purgeCollected() to prevent the runtime from containing an
	 * unreasonable number of collections between purges.
	 */
	private static int objectMonitor = 0;

	/**
	 * True iff we have already warned about tracking max on objects.
	 */
	private static boolean overflowWarning = false;

	/**
	 * During run-time, only keep track of at most this many objects to prevent the app from going out of memory.
	 */
	private static int maxTrackedObjects = MAX_SAMPLE_SIZE;

	/**
	 * Determines whether Collections are tracked
	 * 
	 * If Collection tracking is turned off, all Collections are ignored and no leaks related to Collections are tracked or displayed
	 */
	private static boolean trackCollectionsEnabled = false;

	/**
	 * Determines whether Arrays are tracked
	 * 
	 * If Array tracking is turned off, all Arrays are ignored and no leaks related to Arrays are tracked or displayed
	 * 
	 */
	private static boolean trackArraysEnabled = false;

	/**
	 * Determines whether StringBuffers are tracked. If StringBufferr tracking is turned off, all StringBuffers are ignored and no leaks related to StringBuffers
	 * are tracked or displayed.
	 */
	private static boolean trackStringBuffersEnabled = false;

	/**
	 * Determines whether custom objects are tracked. If this is turned off, all objects which are neither Collections nor StringBuffers will be ignored.
	 * 
	 */
	private static boolean trackObjectsEnabled = false;


	/**
	 * Configurable value for sampling of all objects types.
	 * 
	 * 1 in samplingFrequency will be sampled.
	 */
	public static int samplingFrequency = 100;

	/**
	 * Probability of sampling.
	 */
	public static double samplingProbability;

	private static Class mapClass;
	private static Class collectionClass;
	private static Class stringBufferClass;
}
