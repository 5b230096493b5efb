/*
 * Keeps one process-wide registry of handles for classes, packages and class loaders, and
 * periodically purges them and rolls their accumulators. Class and package handles are created on
 * demand and stored in name-keyed maps for lookup. They are also chained newest-first through
 * previous links, which the walks in purge, updateAllMetricsClasses, the collections, dumpOn and
 * the background thread follow. Class loader handles mirror the loader parent chain, are stored in
 * a weak map under both the loader and its unique ID, and need the system loader chain, which is
 * built lazily before loader lookups. The static initializer builds the singleton with the
 * reference queue stopped, then starts a daemon thread that rolls instrumented accumulators at
 * each interval boundary.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Singleton: the private constructor runs only from the static initializer, and every caller
 * shares that one instance.
 */
public final class HandleManager implements Serializable {

	/**
	 * Serial version UID
	 */
	private static final long						serialVersionUID					= 1L;

	/**
	 * Returns the instance made in the static initializer; code running inside that initializer
	 * before the assignment sees null.
	 */
	public final static HandleManager getInstance() {
		return instance;
	}

	/**
	 * Starting the runtime agent is a side effect of building the singleton, so it happens once,
	 * during class initialization.
	 */
	private HandleManager() {
		// Start Agent
		RuntimeAgent.start();
	}

	/**
	 * Replaces this object with a <code>SerialData</code> surrogate during serialization.
	 * 
	 * @return the surrogate to be written instead of this handle manager
	 * @throws ObjectStreamException
	 */
	private Object writeReplace() throws ObjectStreamException {
		// The surrogate keeps only the replacement flag; its writeExternal reads the singleton's
		// state itself, so the argument passed here is not stored.
		return new SerialData(this, true);
	}

	public ClassInstanceDataCursor getClassInstanceDataCursor() {
		return new ClassInstanceDataCursor(this);
	}

	public ClassHandle getClassHandle(String className) {
		return getClassHandle(className, true);
	}

	/**
	 * With add true, a missing name gets a new handle filed under its package and linked in front
	 * of lastClassHandle, becoming the new chain head. Example: 'a.b.C' is filed under package
	 * 'a.b', and a name without dots such as 'C' goes to the root package. With add false, an
	 * unknown name returns null and nothing is created.
	 */
	public ClassHandle getClassHandle(String className, boolean add) {
		if (className == null) return null;
		// This lookup holds the map's lock. The map is checked again under its lock before
		// anything is created, so two threads asking for the same name get one handle.
		ClassHandle classHandle;
		synchronized (classHandleMap) {
			classHandle = (ClassHandle) classHandleMap.get(className);
		}
		// The first lookup only decides whether creation may go ahead; the answer that counts
		// comes from the second, locked check.
		if (classHandle == null && !add) return null;
		synchronized (classHandleMap) {
			classHandle = (ClassHandle) classHandleMap.get(className);
			if (classHandle != null) return classHandle;
			// The package map's lock is taken here while the class map's lock is held, so package
			// handles exist before the class handle that points at them.
			String packageName = getContainingPackageName(className);
			PackageHandle packageHandle = getPackageHandle(packageName);
			classHandle = new ClassHandle(className, packageHandle, lastClassHandle);
			lastClassHandle = classHandle;
			classHandleMap.put(className, classHandle);
			return classHandle;
		}
	}

	/**
	 * Merges serialized class data: an existing handle with the same name receives it through
	 * readObject. Otherwise a new handle is built from the data, given its package and pushed onto
	 * the chain head, as getClassHandle does.
	 */
	public ClassHandle loadClassHandle(ClassHandle.SerialData data) {
		if (data == null) return null;
		String className = data.getClassName();
		ClassHandle classHandle;
		synchronized (classHandleMap) {
			classHandle = (ClassHandle) classHandleMap.get(className);
			if (classHandle != null) {
				classHandle.readObject(data);
				return classHandle;
			}
			String packageName = getContainingPackageName(className);
			PackageHandle packageHandle = getPackageHandle(packageName);
			classHandle = new ClassHandle(data, packageHandle, lastClassHandle);
			lastClassHandle = classHandle;
			classHandleMap.put(className, classHandle);
			return classHandle;
		}
	}

	/**
	 * Removes only the map entry for the name; the handle stays linked in the chain until
	 * releaseClassHandlesToBeReleased unlinks it or clear resets the chain.
	 */
	void releaseClassHandle(ClassHandle classHandle) {
		if (classHandle == null) return;
		synchronized (classHandleMap) {
			classHandleMap.remove(classHandle.getClassName());
			trace.log(TraceLevel.DEBUG, this, "releasedClassHandle", classHandle);
		}
	}

	/**
	 * The collection stores the head and the size read at this moment; iterating it later walks
	 * the chain newest first, and its iterator does not support remove.
	 */
	public Collection getClassHandles() {
		// Build the collection while holding the lock.
		synchronized (classHandleMap) {
			return new ClassHandleCollection(lastClassHandle, classHandleMap.size());
		}
	}

	/**
	 * Everything before the last dot, or the empty string when there is none. Example:
	 * 'java.util.Map' gives 'java.util', and 'java.util' gives 'java'.
	 */
	private String getContainingPackageName(String className) {
		String packageName;
		int ndx = className.lastIndexOf(".");
		if (ndx >= 0) packageName = className.substring(0, ndx);
		else packageName = "";
		return packageName;
	}

	public PackageHandle getRootPackageHandle() {
		return rootPackageHandle;
	}

	public PackageHandle getPackageHandle(String packageName) {
		return getPackageHandle(packageName, true);
	}

	/**
	 * The empty name resolves to the root handle, which is never stored in the map. Creation
	 * recurses through containing packages: 'a.b' first obtains 'a', which obtains the root, so a
	 * parent handle exists before its child. The recursive call re-enters the monitor already held
	 * by this thread, which Java permits.
	 */
	public PackageHandle getPackageHandle(String packageName, boolean add) {
		if (packageName == null) return null;
		if (packageName.equals("")) return rootPackageHandle;
		PackageHandle packageHandle;
		synchronized (packageHandleMap) {
			packageHandle = (PackageHandle) packageHandleMap.get(packageName);
		}
		if (packageHandle == null && !add) return null;
		synchronized (packageHandleMap) {
			packageHandle = (PackageHandle) packageHandleMap.get(packageName);
			if (packageHandle != null) return packageHandle;
			String containingPackageName = getContainingPackageName(packageName);
			PackageHandle containingPackageHandle = getPackageHandle(containingPackageName);
			packageHandle = new PackageHandle(packageName, containingPackageHandle, lastPackageHandle);
			lastPackageHandle = packageHandle;
			packageHandleMap.put(packageName, packageHandle);
			return packageHandle;
		}
	}

	/**
	 * Same merge rule as loadClassHandle: existing handles get readObject, missing ones are built
	 * from the data under their containing package and become the chain head.
	 */
	public PackageHandle loadPackageHandle(PackageHandle.SerialData data) {
		if (data == null) return null;
		String packageName = data.getPackageName();
		PackageHandle packageHandle;
		synchronized (packageHandleMap) {
			packageHandle = (PackageHandle) packageHandleMap.get(packageName);
			if (packageHandle != null) {
				packageHandle.readObject(data);
				return packageHandle;
			}
			String containingPackageName = getContainingPackageName(packageName);
			PackageHandle containingPackageHandle = getPackageHandle(containingPackageName);
			packageHandle = new PackageHandle(data, containingPackageHandle, lastPackageHandle);
			lastPackageHandle = packageHandle;
			packageHandleMap.put(packageName, packageHandle);
			return packageHandle;
		}
	}

	/**
	 * Same snapshot rule as getClassHandles; the walked chain ends at the root handle, which
	 * starts as lastPackageHandle.
	 */
	public Collection getPackageHandles() {
		// Build the collection while holding the lock.
		synchronized (packageHandleMap) {
			return new PackageHandleCollection(lastPackageHandle, packageHandleMap.size());
		}
	}

	/**
	 * Returns the <code>ClassLoaderHandle</code> associated with the system class loader. If not already created, the
	 * <code>ClassLoaderHandle</code> hierarchy of the system class loader will be created.
	 * 
	 * @return the ClassLoaderHandle associated with the system class loader
	 * @see ClassLoaderHandle
	 */
	public ClassLoaderHandle getSystemClassLoaderHandle() {
		// loadSystemClassLoaderHandle builds a handle at every level, so after a normal return the
		// system handle is set.
		loadSystemClassLoaderHandles();
		return systemClassLoaderHandle;
	}

	/**
	 * A null loader stands for the system class loader. An unknown loader gets a handle created by
	 * its parent's handle, found by recursing up getParent under the same reentrant lock. A loader
	 * without a parent gets a handle with no parent. The new handle is stored under both the
	 * loader and its unique ID, so a lookup by either key finds it.
	 */
	public ClassLoaderHandle getClassLoaderHandle(ClassLoader classLoader) {
		if (classLoader == null) classLoader = ClassLoader.getSystemClassLoader();
		loadSystemClassLoaderHandles();
		ClassLoaderHandle classLoaderHandle;
		synchronized (classLoaderHandleMap) {
			classLoaderHandle = (ClassLoaderHandle) classLoaderHandleMap.get(classLoader);
			if (classLoaderHandle != null) return classLoaderHandle;
			ClassLoader parentClassLoader = classLoader.getParent();
			ClassLoaderHandle parentClassLoaderHandle = null;
			if (parentClassLoader != null) parentClassLoaderHandle = getClassLoaderHandle(parentClassLoader);
			if (parentClassLoaderHandle != null) classLoaderHandle = parentClassLoaderHandle.createClassLoaderHandle(classLoader);
			else classLoaderHandle = new ClassLoaderHandle(classLoader, (ClassLoaderHandle) null);

			classLoaderHandleMap.put(classLoader, classLoaderHandle);
			classLoaderHandleMap.put(classLoaderHandle.getUniqueID(), classLoaderHandle);
			trace.log(TraceLevel.DEBUG, "Added ClassLoaderHandle to HandleMap. Map size = " + classLoaderHandleMap.size());
			return classLoaderHandle;
		}
	}

	/**
	 * Attaches serialized loader data to the handle with the same unique ID and creates one when
	 * none exists. Without an explicit parent, the parent ID is the text between the first ':' and
	 * the last ';'. For an ID shaped 'X:P;Y' that is 'P', and for 'P;Y', with no colon, indexOf
	 * gives -1, so the cut starts at 0 and again yields 'P'. A created handle has no live loader
	 * and is stored under its ID only.
	 */
	public ClassLoaderHandle loadClassLoaderHandle(ClassLoaderHandle parentClassLoaderHandle, ClassLoaderHandle.SerialData data) {
		if (data == null) return null;
		String uniqueID = data.getUniqueID();
		ClassLoaderHandle classLoaderHandle;
		synchronized (classLoaderHandleMap) {
			classLoaderHandle = (ClassLoaderHandle) classLoaderHandleMap.get(uniqueID);
		}
		if (classLoaderHandle == null) {
			synchronized (classLoaderHandleMap) {
				// Loading the system chain first lets the IDs of system loaders resolve to their
				// existing handles instead of duplicates.
				loadSystemClassLoaderHandles();
				classLoaderHandle = (ClassLoaderHandle) classLoaderHandleMap.get(uniqueID);
				if (classLoaderHandle == null) {
					if (parentClassLoaderHandle == null) {
						int ndx = uniqueID.lastIndexOf(";");
						if (ndx >= 0) {
							String parentID = uniqueID.substring(uniqueID.indexOf(":") + 1, ndx);
							parentClassLoaderHandle = getClassLoaderHandle(parentID);
						}
					}
					classLoaderHandle = new ClassLoaderHandle(null, parentClassLoaderHandle, data);
					if (parentClassLoaderHandle != null) parentClassLoaderHandle.addClassLoaderHandle(classLoaderHandle);
					classLoaderHandleMap.put(uniqueID, classLoaderHandle);
				}
			}
		}
		// readObject runs for found and newly created handles alike, after the map's lock is
		// released.
		classLoaderHandle.readObject(data);
		return classLoaderHandle;
	}

	/**
	 * Pure lookup by ID, after making sure the system chain exists; an unknown ID gives null and
	 * nothing is created.
	 */
	private ClassLoaderHandle getClassLoaderHandle(String uniqueID) {
		ClassLoaderHandle classLoaderHandle;
		synchronized (classLoaderHandleMap) {
			loadSystemClassLoaderHandles();
			classLoaderHandle = (ClassLoaderHandle) classLoaderHandleMap.get(uniqueID);
		}
		return classLoaderHandle;
	}

	/**
	 * Tears a loader handle down in order: first its class instance handles, then both of its map
	 * keys, then its node in the system loader tree through purgeClassLoaderHandle. The system
	 * handle is fetched through the getter so the chain is rebuilt if clear dropped it.
	 */
	void releaseClassLoaderHandle(ClassLoaderHandle classLoaderHandle) {
		classLoaderHandle.releaseClassInstanceHandles();
		synchronized (classLoaderHandleMap) {
			classLoaderHandleMap.remove(classLoaderHandle.getUniqueID());
			// Remove the entry keyed by the class loader itself
			classLoaderHandleMap.remove(classLoaderHandle.getClassLoader());
		}
		if (getSystemClassLoaderHandle() != null) {
			trace.log(TraceLevel.VERBOSE, "getSystemClassLoaderHandle() != null; purging");
			getSystemClassLoaderHandle().purgeClassLoaderHandle(classLoaderHandle);
		} else {
			trace.log(TraceLevel.WARNING, "getSystemClassLoaderHandle() == null; cannot purge ClassLoaderHandle");
		}
		trace.log(TraceLevel.DEBUG, "releasedClassLoaderHandle");
	}

	/**
	 * A registered handle with the same unique ID wins, so duplicates collapse onto it. Otherwise
	 * the handle is added under its parent, and the handle that addClassLoaderHandle returns is
	 * the one registered, by ID only. A handle without a parent is logged as an error but still
	 * registered.
	 */
	ClassLoaderHandle resolveCanonicalClassLoaderHandle(ClassLoaderHandle classLoaderHandle) {
		synchronized (classLoaderHandleMap) {
			loadSystemClassLoaderHandles();

			ClassLoaderHandle originalClassLoaderHandle = (ClassLoaderHandle) classLoaderHandleMap.get(classLoaderHandle.getUniqueID());
			if (originalClassLoaderHandle != null) { return originalClassLoaderHandle; }

			ClassLoaderHandle parentClassLoaderHandle = classLoaderHandle.getParentClassLoaderHandle();
			if (parentClassLoaderHandle == null) {
				trace.log(TraceLevel.ERROR, classLoaderHandle, "null", "parentClassLoaderHandle");
			} else {
				classLoaderHandle = parentClassLoaderHandle.addClassLoaderHandle(classLoaderHandle);
			}
			classLoaderHandleMap.put(classLoaderHandle.getUniqueID(), classLoaderHandle);

			return classLoaderHandle;
		}
	}

	public ClassInstanceHandle getClassInstanceHandle(String className, ClassLoader classLoader) {
		return getClassInstanceHandle(className, classLoader, (ByteCode[]) null);
	}

	/**
	 * Both overloads resolve the loader's handle, with null meaning the system loader, and return
	 * whatever that handle gives for the class name. One passes a ByteCode holder array, the other
	 * a single ByteCode.
	 */
	public ClassInstanceHandle getClassInstanceHandle(String className, ClassLoader classLoader, ByteCode[] byteCodeHolder) {
		ClassInstanceHandle classInstanceHandle = null;
		ClassLoaderHandle classLoaderHandle = getClassLoaderHandle(classLoader);
		if (classLoaderHandle != null) classInstanceHandle = classLoaderHandle.getClassInstanceHandle(className, byteCodeHolder);
		return classInstanceHandle;
	}

	public ClassInstanceHandle getClassInstanceHandle(String className, ClassLoader classLoader, ByteCode byteCode) {
		ClassInstanceHandle classInstanceHandle = null;
		ClassLoaderHandle classLoaderHandle = getClassLoaderHandle(classLoader);
		if (classLoaderHandle != null) classInstanceHandle = classLoaderHandle.getClassInstanceHandle(className, byteCode);
		return classInstanceHandle;
	}

	/**
	 * Drops every handle and the system loader reference and starts a fresh root package, so later
	 * lookups rebuild everything; the metrics class context is kept.
	 */
	void clear() {
		lastClassHandle = null;
		systemClassLoaderHandle = null;

		classHandleMap.clear();

		classLoaderHandleMap.clear();

		packageHandleMap.clear();
		rootPackageHandle = new PackageHandle("", null, null);
		lastPackageHandle = rootPackageHandle;
	}

	/**
	 * Double-checked: the unlocked test skips the lock once the chain exists, and the locked test
	 * stops two threads from both building it.
	 */
	private void loadSystemClassLoaderHandles() {
		if (systemClassLoaderHandle != null) return;
		synchronized (classLoaderHandleMap) {
			if (systemClassLoaderHandle != null) return;
			systemClassLoaderHandle = loadSystemClassLoaderHandle(ClassLoader.getSystemClassLoader());
		}
	}

	/**
	 * Recurses to the top of the parent chain first, so each handle is created by its parent's
	 * handle; the topmost loader gets a handle without parent. Each level is stored under the
	 * loader and its unique ID. The only caller holds the loader map's lock around this.
	 */
	private ClassLoaderHandle loadSystemClassLoaderHandle(ClassLoader classLoader) {
		ClassLoader parentClassLoader = classLoader.getParent();
		if (parentClassLoader != null) {
			ClassLoaderHandle parentClassLoaderHandle = loadSystemClassLoaderHandle(parentClassLoader);
			ClassLoaderHandle classLoaderHandle = parentClassLoaderHandle.createClassLoaderHandle(classLoader);
			classLoaderHandleMap.put(classLoader, classLoaderHandle);
			classLoaderHandleMap.put(classLoaderHandle.getUniqueID(), classLoaderHandle);
			return classLoaderHandle;
		}
		ClassLoaderHandle classLoaderHandle = new ClassLoaderHandle(classLoader, (ClassLoaderHandle) null);
		classLoaderHandleMap.put(classLoader, classLoaderHandle);
		classLoaderHandleMap.put(classLoaderHandle.getUniqueID(), classLoaderHandle);
		return classLoaderHandle;
	}

	public void releaseLater(ManagedReference instrumentedClassInstanceHandle) {
		// Only FutureRelease handles are queued, always into the first of the two lists, and the
		// next purge releases them. All other handles are released immediately.
		if (instrumentedClassInstanceHandle instanceof InstrumentedClassInstanceHandle.FutureRelease) {
			trace.log(TraceLevel.DEBUG, "releaseLater", instrumentedClassInstanceHandle);
			synchronized (releaseLists) {
				releaseLists[0].add(instrumentedClassInstanceHandle);
			}
			return;
		}
		trace.log(TraceLevel.DEBUG, "release", instrumentedClassInstanceHandle);
		instrumentedClassInstanceHandle.release();
	}

	public MetricsClassContext getMetricsClassContext() {
		return metricsClassContext;
	}

	/**
	 * Storing the context then pushes it to every class handle reachable from the chain head.
	 */
	public void setMetricsClassContext(MetricsClassContext metricsClassContext) {
		this.metricsClassContext = metricsClassContext;
		updateAllMetricsClasses(metricsClassContext);
	}

	/**
	 * Walks newest to oldest; a failure on one handle is logged at DEBUG and the walk continues
	 * with the previous handle.
	 */
	public void updateAllMetricsClasses(MetricsClassContext metricsClassContext) {
		ClassHandle classHandle = lastClassHandle;
		while (classHandle != null) {
			try {
				classHandle.updateAllMetricsClasses(metricsClassContext);
			} catch (Throwable t) {
				trace.log(TraceLevel.DEBUG, this, "ignored", t, classHandle.getClassName());
			}
			classHandle = classHandle.getPreviousClassHandle();
		}
	}

	/**
	 * Clears this thread's pending-name list first, so names left over from an earlier call cannot
	 * unlink handles now. The body runs under purgeLock, so concurrent purges run one after
	 * another: queued releases, preparation of every class handle, purge of each one, the optional
	 * uninstrumented purge, then unlinking of released handles.
	 */
	public void purge() {
		((List) classHandlesToBeReleased.get()).clear();
		synchronized (purgeLock) {
			long start = System.currentTimeMillis();
			// The queued handles are released outside the lists' lock; the lists are swapped, so
			// handles queued meanwhile go to the other one and wait for the next purge.
			List releaseList;
			synchronized (releaseLists) {
				releaseList = releaseLists[0];
				releaseLists[0] = releaseLists[1];
				releaseLists[1] = releaseList;
			}
			for (Iterator i = releaseList.iterator(); i.hasNext();) {
				((ManagedReference) i.next()).release();
			}
			// Emptying the drained list readies it for the next swap, when it becomes the queue
			// again.
			releaseList.clear();
			ClassHandle head = lastClassHandle;
			ClassHandle classHandle;
			// Every handle is prepared before any is purged, and both passes start from the same
			// head captured before them.
			for (classHandle = head; classHandle != null; classHandle = classHandle.getPreviousClassHandle()) {
				classHandle.prepareToPurge();
			}
			for (classHandle = head; classHandle != null; classHandle = classHandle.getPreviousClassHandle()) {
				classHandle.purge();
				// Names are collected instead of unlinked here, because unlinking during the walk
				// would change the previous links this loop follows.
				if (classHandle.isReleased()) {
					((List) classHandlesToBeReleased.get()).add(classHandle.getClassName());
				}
			}
			// Set from the configured property in the static initializer and off by default.
			if (purgeUninstrumentedHandles) {
				purgeUninstrumentedHandles();
			}
			releaseClassHandlesToBeReleased();
			long end = System.currentTimeMillis();
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				// count walks every list again, so it runs only when its output would be logged.
				count("purge", end - start);
			}
		}
	}

	/**
	 * Release the class instance handles that are not instrumented, and the class handles left without instrumented ones.
	 * 
	 */
	private void purgeUninstrumentedHandles() {
		// For each class handle, references whose referent is gone are skipped. Live instance
		// handles without an instrumented handle are released, and the others are counted in num.
		// Example: two live instances, one instrumented, give num 1, so the class handle stays.
		// Each class handle then drops its package link. One with num 0 is removed from the class
		// map. Finally the package map is emptied and the chain reset to the root, so package
		// handles are recreated on demand.
		final HandleManager handleManager = getInstance();
		ClassHandle classHandle = handleManager.lastClassHandle;
		while (classHandle != null) {
			int num = 0;
			Iterator iterator = classHandle.getClassInstanceHandles().iterator();
			while (iterator.hasNext()) {
				Reference ref = (Reference) iterator.next();
				ClassInstanceHandle classInstanceHandle;
				if (ref != null && (classInstanceHandle = (ClassInstanceHandle) ref.get()) != null) {
					InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
					if (instrumentedClassInstanceHandle == null) {
						classHandle.releaseClassInstanceHandle(classInstanceHandle);
					} else {
						num++;
					}
				}
			}
			classHandle.releasePackageHandle();
			// The previous link is read before the release so the walk continues from it.
			ClassHandle previousClassHandle = classHandle.getPreviousClassHandle();
			if (num == 0) {
				releaseClassHandle(classHandle);
			}
			classHandle = previousClassHandle;
		}
		// release package handles
		synchronized (packageHandleMap) {
			packageHandleMap.clear();
			lastPackageHandle = rootPackageHandle;
		}
	}

	/**
	 * Unlinks each class handle whose name was collected during this purge, keeping
	 * previousClassHandle one step behind the cursor. Example with chain C→B→A: if B is listed,
	 * C's previous becomes A and the walk resumes at A. If the head C is listed, lastClassHandle
	 * moves to B and the walk goes on from B. The lock is the class map's, the same one that
	 * guards additions to the chain head.
	 */
	private void releaseClassHandlesToBeReleased() {
		synchronized (classHandleMap) {
			ClassHandle classHandle = lastClassHandle;
			ClassHandle previousClassHandle = lastClassHandle;
			List classHandlesToBeReleasedList = (List) classHandlesToBeReleased.get();
			while (classHandle != null) {
				if (classHandlesToBeReleasedList.contains(classHandle.getClassName())) {
					if (classHandle == lastClassHandle) {
						classHandle = lastClassHandle = lastClassHandle.getPreviousClassHandle();
						previousClassHandle = lastClassHandle;
					} else {
						previousClassHandle.setPreviousClassHandle(classHandle.getPreviousClassHandle());
						classHandle = previousClassHandle.getPreviousClassHandle();
					}
				} else {
					previousClassHandle = classHandle;
					classHandle = classHandle.getPreviousClassHandle();
				}
			}
			classHandlesToBeReleasedList = null;
			((List) classHandlesToBeReleased.get()).clear();
		}
	}

	/**
	 * Diagnostic tally logged at DEBUG. It walks the package and class chains, counts live and
	 * instrumented instance handles, and sums the instance map sizes of all loader handles.
	 * duration is the purge time passed in, while count time measures this method alone.
	 */
	private void count(String msg, long duration) {
		int classHandleCount = 0;
		int classInstanceHandleCount = 0;
		int instrumentedClassInstanceHandleCount = 0;
		int entriesInClassLoaderHandleMapsCount = 0;
		int packageHandleCount = 0;

		long start = System.currentTimeMillis();
		// count packages
		PackageHandle packageHandle = lastPackageHandle;
		while (packageHandle != null) {
			packageHandleCount++;
			packageHandle = packageHandle.getPreviousPackageHandle();
		}

		// count class
		ClassHandle classHandle = HandleManager.getInstance().lastClassHandle;
		while (classHandle != null) {
			classHandleCount++;
			Iterator iterator = classHandle.getClassInstanceHandles().iterator();
			while (iterator.hasNext()) {
				Reference ref = (Reference) iterator.next();
				ClassInstanceHandle classInstanceHandle;
				if (ref != null && (classInstanceHandle = (ClassInstanceHandle) ref.get()) != null) {
					classInstanceHandleCount++;
					InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
					if (instrumentedClassInstanceHandle != null) {
						instrumentedClassInstanceHandleCount++;
					}
				}
			}
			classHandle = classHandle.getPreviousClassHandle();
		}

		// count class loader handles
		Set classLoaderHandlesSet;
		// Copying into a set under the lock lets the per-handle calls run without holding it; a
		// handle stored under both its keys is one object, so it appears once.
		synchronized (classLoaderHandleMap) {
			classLoaderHandlesSet = new HashSet(classLoaderHandleMap.values());
		}
		Iterator classLoaderHandlesItr = classLoaderHandlesSet.iterator();
		while (classLoaderHandlesItr.hasNext()) {
			ClassLoaderHandle classLoaderHandle = (ClassLoaderHandle) classLoaderHandlesItr.next();
			if (classLoaderHandle != null) {
				entriesInClassLoaderHandleMapsCount += classLoaderHandle.getClassInstanceHandleMapSize();
			}
		}
		long end = System.currentTimeMillis();
		trace.log(TraceLevel.DEBUG, msg, new Object[] { "packageHandle link list", new Integer(packageHandleCount), "classHandle link list", new Integer(classHandleCount),
				"classInstanceHandles count", new Integer(classInstanceHandleCount), "instrumentedClassInstanceHandles count", new Integer(instrumentedClassInstanceHandleCount),
				"HandleManager.classHandleMap", new Integer(classHandleMap.size()), "classLoaderHandles count", new Integer(classLoaderHandlesSet.size()), "classLoaderHandles maps",
				new Integer(entriesInClassLoaderHandleMapsCount), "time", new Long(duration), "count time", new Long(end - start) });
	}

	public String toString() {
		StringBufferWriter out = new StringBufferWriter();
		dumpOn(out, "");
		return out.toString();
	}

	public String toString(StringBuffer stringBuffer, String indent) {
		StringBufferWriter out = new StringBufferWriter(stringBuffer);
		dumpOn(out, indent);
		return out.toString();
	}

	public void dumpOn(final PrintWriter out) {
		dumpOn(out, "");
	}

	/**
	 * Nested entries are indented two spaces more than indent. Class handles print newest first,
	 * followed by the system loader tree if it has been built; no newline follows the closing
	 * brace.
	 */
	public void dumpOn(final PrintWriter out, String indent) {
		String nindent = new StringBuffer().append("  ").append(indent).toString();
		out.print(getClass().getName());
		out.print("@");
		out.print(System.identityHashCode(this));
		out.println(" {");
		for (ClassHandle classHandle = lastClassHandle; classHandle != null; classHandle = classHandle.getPreviousClassHandle()) {
			out.print(nindent);
			classHandle.dumpOn(out, nindent);
			out.println(";");
		}
		if (systemClassLoaderHandle != null) {
			out.print(nindent);
			systemClassLoaderHandle.dumpOn(out, nindent);
			out.println(";");
		}
		out.print(indent);
		out.print("}");
	}

	/**
	 * Class name to ClassHandle. Lookups and additions synchronize on this map, which also guards
	 * edits to the class handle chain.
	 */
	private final Map						classHandleMap						= new HashMap();
	/*
	 * Per-thread list of the names of class handles found released during purge(). They are unlinked from the
	 * class handle list only after the traversal has finished.
	 */
	private static ThreadLocal				classHandlesToBeReleased			= new ThreadLocal() {
																						protected Object initialValue() {
																							return new ArrayList();
																						}
																					};

	/**
	 * Head of the class handle chain: the newest handle, each one pointing at the handle created
	 * before it.
	 */
	private ClassHandle						lastClassHandle;

	/**
	 * Dotted package name to PackageHandle; the root, with the empty name, is kept apart in
	 * rootPackageHandle.
	 */
	private Map								packageHandleMap					= new HashMap();
	private PackageHandle					rootPackageHandle					= new PackageHandle("", null, null);
	private PackageHandle					lastPackageHandle					= rootPackageHandle;

	/**
	 * Holds each ClassLoaderHandle under its ClassLoader and under its unique ID. As a WeakHashMap
	 * it drops an entry once its key is no longer strongly reachable elsewhere.
	 */
	private Map								classLoaderHandleMap				= new WeakHashMap();
	/**
	 * Handle for the system class loader, with its parents linked above it; null until first
	 * needed and again after clear.
	 */
	private ClassLoaderHandle				systemClassLoaderHandle;

	private MetricsClassContext				metricsClassContext;

	/**
	 * Monitor that lets only one purge run at a time.
	 */
	private final Object					purgeLock							= new Object() {
																				};
	/**
	 * Two queues swapped by purge under the array's lock: releaseLater fills index 0, and purge
	 * drains the list it swapped out.
	 */
	private List[]							releaseLists						= new List[] { new LinkedList(), new LinkedList() };

	private static HandleManager			instance;
	/**
	 * The Class object is loaded by name on first use and cached in handleManagerClass; that field
	 * has no initializer, so nothing later in class initialization resets it.
	 */
	private static final Trace				trace								= Trace.getInstance(HandleManager.handleManagerClass == null ? (HandleManager.handleManagerClass = loadClass("com.sydalia.javaperf.runtime.HandleManager"))
																					: HandleManager.handleManagerClass);

	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError with the exception as cause, so
	 * callers need no checked handling.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(ex));
		}
	}

	private static boolean	DEFAULT_purgeUninstrumentedHandles	= false;
	private static boolean	purgeUninstrumentedHandles			= DEFAULT_purgeUninstrumentedHandles;

	static {
		// The flag is read before the singleton exists, so the first purge already sees it.
		final String property = "indepth.j2ee.runtime.purgeUninstrumentedHandles";
		purgeUninstrumentedHandles = SystemConfiguration.getInstance().getBoolean(property, DEFAULT_purgeUninstrumentedHandles);
		// instance is still null here, so null is passed as the logged object.
		trace.log(TraceLevel.DEBUG, instance, "purgeUninstrumentedHandles", String.valueOf(purgeUninstrumentedHandles));
		// The reference queue is stopped while the singleton is built and registered with
		// MetricsClassHandle, then started again.
		ManagedReferenceQueue managedReferenceQueue = ManagedReferenceQueue.getInstance();
		managedReferenceQueue.stop();
		instance = new HandleManager();
		MetricsClassHandle.registerHandleManager();
		managedReferenceQueue.start();

		// Start roll accumulators thread
		RollAccumulatorsThread rollHandlerThread = new RollAccumulatorsThread();
		// The thread starts last, once the singleton whose chain it walks exists.
		rollHandlerThread.start();
	}

	/**
	 * Serialization surrogate for <code>HandleManager</code>. Its <code>writeReplace()</code> method causes
	 * <code>ObjectOutputStream</code> to write an instance of this class instead of the <code>HandleManager</code>.
	 */
	static class SerialData implements Externalizable {
		/**
		 * Serial version UID
		 */
		private static final long	serialVersionUID	= 1L;

		/**
		 * True when this object stands in for the singleton during serialization.
		 */
		private boolean				replacement;

		/**
		 * Public no-argument constructor, which Externalizable needs in order to create the object
		 * when reading.
		 */
		public SerialData() {
		}

		/**
		 * Constructs the surrogate object for serialization.
		 */
		public SerialData(HandleManager handleManager, boolean replacement) {
			this.replacement = replacement;
		}

		/**
		 * Reads ClassHandle.SerialData objects until the null written by writeExternal and merges
		 * each one into the singleton through loadClassHandle.
		 */
		public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
			final HandleManager handleManager = getInstance();
			ClassHandle.SerialData classHandleSerialData;
			while ((classHandleSerialData = (ClassHandle.SerialData) objectInput.readObject()) != null) {
				handleManager.loadClassHandle(classHandleSerialData);
			}
		}

		/**
		 * Method is called after an object of this class is deserialized. Instead we return the "real" handle manager.
		 * 
		 * @return the real handle manager
		 * @throws ObjectStreamException
		 */
		private Object readResolve() throws ObjectStreamException {
			// Without the flag the surrogate itself comes back; with it the stream yields the
			// singleton.
			if (!replacement) return this;
			return getInstance();
		}

		/**
		 * Writes one ClassHandle.SerialData per mapped class handle, then a null marker that ends
		 * readExternal's loop. The data comes from the singleton, not from any field of this
		 * surrogate.
		 */
		public void writeExternal(ObjectOutput objectOutput) throws IOException {
			final HandleManager handleManager = getInstance();
			Iterator classHandleIterator = handleManager.classHandleMap.values().iterator();
			while (classHandleIterator.hasNext()) {
				ClassHandle classHandle = (ClassHandle) classHandleIterator.next();
				objectOutput.writeObject(new ClassHandle.SerialData(classHandle, false));
			}
			objectOutput.writeObject(null);
		}
	}

	/**
	 * Read-only view over the class handle chain whose size was fixed when it was built.
	 */
	private static final class ClassHandleCollection extends AbstractCollection {
		private final ClassHandle	head;
		private final int			size;

		ClassHandleCollection(ClassHandle head, int size) {
			this.head = head;
			this.size = size;
		}

		public int size() {
			return size;
		}

		public Iterator iterator() {
			return new ClassHandleIterator(head);
		}
	}

	private static final class ClassHandleIterator implements Iterator {
		private ClassHandle	current;

		ClassHandleIterator(ClassHandle head) {
			current = head;
		}

		public boolean hasNext() {
			return current != null;
		}

		/**
		 * Hands back the current handle and steps to the older one; past the end it returns null
		 * instead of throwing.
		 */
		public Object next() {
			Object next = current;
			if (current != null) current = current.getPreviousClassHandle();
			return next;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Read-only view over the package handle chain, with the same fixed-size rule as
	 * ClassHandleCollection.
	 */
	private static final class PackageHandleCollection extends AbstractCollection {
		private final PackageHandle	head;
		private final int			size;

		PackageHandleCollection(PackageHandle head, int size) {
			this.head = head;
			this.size = size;
		}

		public int size() {
			return size;
		}

		public Iterator iterator() {
			return new PackageHandleIterator(head);
		}
	}

	private static final class PackageHandleIterator implements Iterator {
		private PackageHandle	current;

		PackageHandleIterator(PackageHandle head) {
			current = head;
		}

		public boolean hasNext() {
			return current != null;
		}

		/**
		 * Same stepping as ClassHandleIterator, along previous package links.
		 */
		public Object next() {
			Object next = current;
			if (current != null) current = current.getPreviousPackageHandle();
			return next;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Background thread that periodically rolls the accumulators of all instrumented class instance handles.
	 * 
	 */
	private static final class RollAccumulatorsThread extends Thread implements ConfigurationListener {
		/**
		 * Separate trace for this thread, obtained through its own cached Class.
		 */
		private final Trace	trace;
		/**
		 * Cursor of the current rollAccumulators walk.
		 */
		private ClassHandle	classHandle;

		/**
		 * As a daemon this thread does not keep the JVM alive; it runs at maximum thread priority.
		 */
		RollAccumulatorsThread() {
			setName("Precise-Survey-Sampler");
			setDaemon(true);
			setPriority(MAX_PRIORITY);
			trace = Trace.getInstance(rollAccumulatorsThreadClass == null ? (rollAccumulatorsThreadClass = loadClass("com.sydalia.javaperf.runtime.HandleManager$RollAccumulatorsThread"))
					: rollAccumulatorsThreadClass);
		}

		/**
		 * Loads the interval once, then listens for configuration changes. Each cycle sleeps until
		 * the next wall-clock multiple of majorRollInterval, then rolls. A failed sleep or roll is
		 * swallowed so the loop continues, and the finally removes the listener if the loop is
		 * ever left.
		 */
		public void run() {
			configurationChanged(null);
			SystemConfiguration.getInstance().addConfigurationListener(this);
			try {
				while (true) {
					// Wait for the next major roll interval boundary.
					long currentTime = System.currentTimeMillis();
					// Example: an interval of 60000 at time 125000 gives 125000 % 60000 = 5000, so
					// the thread sleeps 55000 and wakes at 180000.
					long sleepInterval = majorRollInterval - (currentTime % majorRollInterval);
					if (sleepInterval <= 0) sleepInterval = majorRollInterval;
					try {
						Thread.sleep(sleepInterval);
					} catch (Throwable t) {
						// ignored
					}
					try {
						rollAccumulators();
					} catch (Throwable t) {
						trace.log(TraceLevel.DEBUG, this, "ignored", t);
					}
				}
			} finally {
				SystemConfiguration.getInstance().removeConfigurationListener(this);
			}
		}

		/**
		 * Walks the class chain from the singleton's head. It skips cleared references and
		 * instance handles without an instrumented handle, and rolls each remaining instrumented
		 * handle's accumulators. The counts are logged only at DEBUG.
		 */
		private void rollAccumulators() {
			long start = System.currentTimeMillis();
			int classHandleCount = 0;
			int classInstanceHandleCount = 0;
			int instrumentedClassInstanceHandleCount = 0;
			classHandle = instance.lastClassHandle;
			while (classHandle != null) {
				classHandleCount++;
				Iterator iterator = classHandle.getClassInstanceHandles().iterator();
				while (iterator.hasNext()) {
					Reference ref = (Reference) iterator.next();
					ClassInstanceHandle classInstanceHandle;
					if (ref == null || (classInstanceHandle = (ClassInstanceHandle) ref.get()) == null) continue;
					classInstanceHandleCount++;
					InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
					if (instrumentedClassInstanceHandle == null) continue;
					instrumentedClassInstanceHandleCount++;
					instrumentedClassInstanceHandle.rollAccumulators();
				}
				classHandle = classHandle.getPreviousClassHandle();
			}
			long end = System.currentTimeMillis();
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "rolled_accumulators", new Object[] { "duration", new Long(end - start), "class_handle_count", new Integer(classHandleCount),
						"class_instance_handle_count", new Integer(classInstanceHandleCount), "instrumented_class_instance_handle_count", new Integer(instrumentedClassInstanceHandleCount) });
			}
		}

		/**
		 * Called with null at start and by SystemConfiguration on changes. The argument is not
		 * used; the value comes from the singleton configuration, defaulting to 60000 ms. If
		 * reading fails, the earlier value stays and the error is logged.
		 */
		public void configurationChanged(Configuration configuration) {
			try {
				SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
				// Read the major roll interval.
				majorRollInterval = systemConfiguration.getLong("indepth.j2ee.runtime.survey.majorRollInterval", 60000L);
			} catch (Throwable t) {
				trace.log(TraceLevel.ERROR, "unexpected", t);
			}
			trace.log(TraceLevel.DEBUG, "configuration_changed", new Object[] { "majorRollInterval", new Long(majorRollInterval) });
		}

		/**
		 * The major roll interval (in ms). Default: 1 minute.
		 */
		private long	majorRollInterval	= 60000;
	}

	/**
	 * Class objects cached on first use by the trace initializers of this class and of
	 * RollAccumulatorsThread.
	 */
	static Class	handleManagerClass;

	static Class	rollAccumulatorsThreadClass;

}
