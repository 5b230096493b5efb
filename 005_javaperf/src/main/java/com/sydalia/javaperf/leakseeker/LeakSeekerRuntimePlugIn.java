package com.sydalia.javaperf.leakseeker;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.util.List;

/**
 * The (abstract) LeakSeeker runtime plugin
 */

public abstract class LeakSeekerRuntimePlugIn extends AbstractPlugIn {
	/**
	 * Gets an instance of the LeakSeeker runtime plugin abstract class
	 * @return a LeakSeekerRuntimePlugIn.
	 */
	public static LeakSeekerRuntimePlugIn getInstance() {
		// The lookup is done on every call; LeakSeekerLogger and LeakSeekerDataSource each hold
		// the result once it has been fetched.
		return (LeakSeekerRuntimePlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.leakseeker.runtime.plugin.LeakSeekerRuntimePlugIn");
	}

	/**
	 * Performs instantiation steps for this Plugin.
	 */
	protected abstract void initialize();

	/**
	 * Method that retrieves the leak info objects which are stored in the runtime
	 * 
	* @return the leak info objects which are stored in the runtime
	 */
	protected abstract List getLeakInfoObjectsFromRuntime();

	// Methods that take the new objects and use them to generate new LeakInfoObjects / increment leak objects
	
	/**
	 * Method that takes a recently created collection and adds it to the pool of collections being tracked by LeakSeeker
	 * 
	 * collection collection object to register
	 * 
	 * site the  allocation-site of the collection
	 */
	public abstract void registerCollection(Object collection, String site);

	/**
	 * Method that takes a recently created Array and adds it to the pool of collections being tracked by LeakSeeker
	 * 
	 * collection  the Array
	 * site        the allocation-site of the Array
	 * type        the type of the Array -- e.g., String
	 */
	public abstract void registerArray(Object collection, String site, String type);

	/**
	 * Method that takes a recently created MultiArray and adds it to the pool of collections being tracked by LeakSeeker
	 * 
	 * @param collection the MultiArray
	 * @param site       the allocation-site of the MultiArray
	 * @param type       the type of the array -- e.g., String[][]
	 * @param dims       the number of dimensions in the array
	 */
	public abstract void registerMultiArray(Object collection, String site, String type, int dims);

	/**
	 * Method that takes a recently created  StringBuffer and adds it to the pool of collections being tracked by LeakSeeker
	 * 
	 * @param buff       the  StringBuffer
	 * @param site       the allocation-site of the  StringBuffer
	 */
	public abstract void registerStringBuffer(Object buff, String site);

	/**
	 * Method that takes a recently created  Object and adds it to the pool of collections being tracked by LeakSeeker
	 * 
	 * @param o       the  Object
	 * @param site       the allocation-site of the  Object
	 */
	public abstract void registerObject(Object o, String site);

	/**
	 * Returns the number of tracked collections
	 * 
	 * @return The current number of tracked collections.
	 */
	public abstract int getCurrentCount();

	/**
	 * Removes all "collected" (garbage collected) collections from the collection tracking hash map.
	 */
	public abstract void purgeCollected();
}
