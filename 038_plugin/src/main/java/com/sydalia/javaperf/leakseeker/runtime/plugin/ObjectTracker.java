/*
 * Keeps a process-wide list of trackers, one per registered object or array level. Each tracker
 * holds its object only through a weak reference, together with the call stack captured when it
 * was registered. The synchronized register methods push new trackers on the front of the shared
 * list. getLeakInfoObjs snapshots the still-live trackers and asks each subclass for its current
 * size through getLiveObjects. It then merges the sizes by allocation stack into LeakInfoObject
 * records and returns the largest. purgeCollected drops trackers whose object has been garbage
 * collected, and the snapshot does the same as it copies.
 */
package com.sydalia.javaperf.leakseeker.runtime.plugin;

import com.sydalia.javaperf.leakseeker.LeakInfoObject;
import com.sydalia.javaperf.leakseeker.LeakSeekerLogger;
import com.sydalia.javaperf.lib.aggregator.InfoObject;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

public abstract class ObjectTracker
{
    public static int getSize()
    {
        // Returns the report limit from LeakSeekerLogger, not the number of trackers held;
        // getCurrentCount gives that.
        return LeakSeekerLogger.TrackedObjectsCount;
    }

    public static int  getCurrentCount()
    {
        return ((trackedObjects == null) ? 0 : trackedObjects.size());
    }

    protected ObjectTracker(Object collection, String site)
    {
        // The weak reference lets the tracked object be collected; afterwards get returns null,
        // which the size methods count as 0 and purging removes.
        reference = new java.lang.ref.WeakReference (collection);
        allocationSite = site;

        // Save the stack trace for this collection

        Throwable allocationThrowable = new Throwable();
        // The Throwable is created inside this constructor, so its stack starts with the tracking
        // code's own frames, which fixStackTrace trims.
        allocationStack = fixStackTrace(allocationThrowable);
    }

    // This function reduces the size of the stack. It drops
    // the innermost frames that belong to the tracking code itself.

    private StackTraceElement[] fixStackTrace(Throwable allocationThrowable) {
        // Skip the intermediate frames
        StackTraceElement[] tempStackTrace = null;
        // Example: a 12-frame stack keeps stack[5] to stack[11], seven frames; a stack of five
        // frames or fewer returns null.
        int expected_min_stack_length = 5;

        StackTraceElement[] stack = allocationThrowable.getStackTrace();
        if (stack.length > expected_min_stack_length) {
            tempStackTrace = new StackTraceElement[stack.length - expected_min_stack_length];
            for (int i = expected_min_stack_length; i < stack.length; i++) {
                tempStackTrace[i - expected_min_stack_length] = stack[i];
            }

        }
        return tempStackTrace;


    }

    protected Object getCollection()
    {
        return reference.get();
    }


    protected String getType()
    {
        // Computed lazily from the runtime class name; it stays null if type was never set and the
        // object is already collected.
        if (type == null) {
            Object coll = getCollection();

            if (coll != null)
                type = coll.getClass().getName();
        }

        return type;
    }


    protected String getAllocationSite()
    {
        return allocationSite;
    }


    protected StackTraceElement [] getAllocationStack()
    {
        return allocationStack;
    }

    /**
     * Each subclass must set cachedSize and return it, because getLeakInfoObjs reads cachedSize
     * right after this call and treats 0 or less as nothing to report.
     */
    protected abstract int getLiveObjects(); 

    // Register a StringBuffer being constructed

    public static synchronized void registerStringBuffer(Object collection, String site)
    {
        if (!seenTrackedObjects) {
            seenTrackedObjects = true; 
        }
        // New trackers go to the front, so the list runs from newest to oldest registration.
        trackedObjects.addFirst(new StringBuffTracker(collection, site));
    }

    // Register an Object being constructed

    public static synchronized void registerObject(Object collection, String site)
    {
        if (!seenTrackedObjects) {
            seenTrackedObjects = true; 
        }
        trackedObjects.addFirst(new StatisticalTracker(collection, site));
    }

    // Register a Collection being constructed

    public static synchronized void registerCollection(Object collection, String site)
    {
        if (!seenTrackedObjects) {
            seenTrackedObjects = true; 
        }

        trackedObjects.addFirst(new CollectionTracker(collection, site));
    }

    // Register a single dimensioned array being constructed

    public static synchronized void registerArray(Object singleArray, String site, String type)
    {
        if (!seenTrackedObjects) {
            seenTrackedObjects = true; 
        }
        ArrayTracker arrayTracker = new ArrayTracker(singleArray, site, type);
        trackedObjects.addFirst(arrayTracker);
    }

    // Register a multidimensioned array being constructed

    public static synchronized void registerMultiArray(Object multiArray, String site, String type, int dim)
    {
        if (!seenTrackedObjects) {
            seenTrackedObjects = true; 
        }

        // The splitter makes one ArrayTracker per array at every level, so a 3 by 4 int array adds
        // four trackers: the outer "int[][]" and three "int[]" rows.
        MultiArraySplitter mas = new MultiArraySplitter(multiArray, site, type, dim); 
        List arrayTrackers = mas.getArrays(); 

        Iterator iter = arrayTrackers.iterator(); 

        while (iter.hasNext())
            trackedObjects.addFirst((ArrayTracker)iter.next());
    }
     
    /**
     * Runs under the class lock, so registrations cannot change the list mid-walk; it removes
     * trackers whose object is gone and returns the rest in a new list, reversed to oldest first
     * by addFirst.
     */
    private static synchronized LinkedList getCollectionsCopy()
    {
        LinkedList copy = new LinkedList();
        ListIterator iter = trackedObjects.listIterator();
        while (iter.hasNext()) {
            ObjectTracker tracker = (ObjectTracker) iter.next();
            if (tracker.getCollection() == null) {
                iter.remove();
            } else {
                copy.addFirst(tracker);
            }
        }
        return copy;
    }


    // Returns the leakiest tracked allocation sites, at most
    // LeakSeekerLogger.TrackedObjectsCount of them, largest first.

    public static  List getLeakInfoObjs()
    {
        boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);

        if(verbose)
        {
        	trace.log(TraceLevel.VERBOSE, "LeakSeeker: getLeakInfoObjects: start");
        }
        boolean debugLeakSeeker = false;

        String val = System.getProperty("leakseeker.runtime.debugLeakSeeker.enabled");
        if (val != null) {
            // Boolean.valueOf is true only for the text "true" in any case, so any other value
            // leaves the debug dump off.
            debugLeakSeeker = Boolean.valueOf(val).booleanValue();
        }

        String[] tempStackTrace = null;

        List returnList = new ArrayList();
        // Later work uses this snapshot without the lock, so an object collected after the copy
        // reports 0 and is skipped below.
        LinkedList copy = getCollectionsCopy();

        try {
            // With a report limit of 0 or less nothing is grouped and an empty list is returned.
            if (LeakSeekerLogger.TrackedObjectsCount > 0) {
                Map leakInfoObjTable = new HashMap();

                ListIterator iter = copy.listIterator();
                while (iter.hasNext()) {
                    ObjectTracker tracker = (ObjectTracker) iter.next();

                    // Skips collected or empty objects (0) and unrecognized ones (-1).
                    if (tracker.getLiveObjects() <= 0)  //based on cachedSize
                        continue; // Empty so don't report

                    // Sum the sizes per allocation stack. The size of the
                    // object is dependent on the type

                    StackTraceElement stackTrace[] = tracker.getAllocationStack();
                    // create a string out of the stack trace elements
                    String stackTraceString = InfoObject.getStackTraceString(stackTrace);
                    // Trackers with identical stack-trace strings share one record, so allocations
                    // from the same code path are merged.
                    LeakInfoObject lio =   (LeakInfoObject) leakInfoObjTable.get(stackTraceString);

                    if (lio == null) {
                        lio = new LeakInfoObject();
                        // The first tracker for a stack seeds the record with the stack, the
                        // string's hash code, its type and its size; later trackers pass their
                        // size to updateSize and bump the count.
                        lio.initialize(stackTrace, stackTraceString.hashCode(),
                                tracker.getType(), new Integer(tracker.cachedSize).doubleValue());
                        leakInfoObjTable.put(stackTraceString, lio);
                    } else {
                        lio.updateSize(new Integer(tracker.cachedSize).doubleValue());
                        lio.incrementCount();
                    }
                }

                // Get 1st N leakiest.

                TreeSet sortedLeaks = new TreeSet(new Comparator()
                {
                    public int compare(Object o1, Object o2) {
                        LeakInfoObject c1 = (LeakInfoObject) o1;
                        LeakInfoObject c2 = (LeakInfoObject) o2;

                        // Larger sizes sort first: comparing sizes 10 and 40 gives a diff of 30,
                        // so the record of size 40 comes before the one of size 10.
                        double diff = c2.getSize() - c1.getSize();
                        // A TreeSet drops elements that compare as 0, so equal sizes are forced to
                        // -1 to keep every record.
                        if (diff == 0)
                            diff = -1; // Force unequal case

                        return new Double(diff).intValue();
                    }
                });

                if (!leakInfoObjTable.isEmpty()) {

                    LeakInfoObject tempLeak = null;
                    // Take the largest
                    Iterator values_iter = leakInfoObjTable.values().iterator();
                    while (values_iter.hasNext()) {
                        sortedLeaks.add((LeakInfoObject) values_iter.next());
                    }
                    Iterator sorted_iter = sortedLeaks.iterator();
                    int n;
                    // Takes at most TrackedObjectsCount records from the front; with a limit of 3
                    // and five sites, only the three largest are returned.
                    for (n = 0; sorted_iter.hasNext() && n < LeakSeekerLogger.TrackedObjectsCount; n++) {
                        tempLeak = (LeakInfoObject) sorted_iter.next();
                        returnList.add(tempLeak);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is only logged; records already added to returnList are still
            // returned.
            trace.log(TraceLevel.WARNING, "LeakSeeker: getLeakInfoObjects: unexpected exception");
            ex.printStackTrace(trace.getPrintStream(TraceLevel.WARNING));

        }

        // Writes each returned record and then its stack frames to the trace, one line per frame.
        if (debugLeakSeeker) {
            trace.log(TraceLevel.VERBOSE, "-----Reporting Leaks -------------");

            int i = 0;
            Iterator iter = returnList.iterator();
            while (iter.hasNext()) {
                LeakInfoObject tempLeak = (LeakInfoObject) iter.next();
                trace.log(TraceLevel.VERBOSE,
                        i + ": leak: desc=\"" + tempLeak.descriptorString() +
                                "\" allsite=\"" + tempLeak.getMethod() +
                                "\" id=\"" + tempLeak.getLeakInfoObjectID() +
                                "\" size=\"" + tempLeak.getSize() +
                                "\" type=\"" + tempLeak.getType() +
                                "\" hascode=\"" + tempLeak.hashCode() +
                                "\" tostr=\"" + tempLeak.toString() +
                                "\" hashcode=\"" + tempLeak.hashCode() + "\"");

                StackTraceElement stackElements[] = tempLeak.getStackTrace();

                if (stackElements != null) {

                    for (int j = 0; j < stackElements.length; j++) {
                        trace.log(TraceLevel.VERBOSE,
                                "  stack" + j + ": " + stackElements[j]);
                    }
                } else {
                    trace.log(TraceLevel.VERBOSE, "stack is null");
                }

                i++;
            }
            trace.log(TraceLevel.VERBOSE, "----------------------------------");
        }

        if(verbose)
        {
        	trace.log(TraceLevel.VERBOSE, "LeakSeeker: getLeakInfoObjects end: "+ returnList.size() +" objects reported to data collector");
        }

        return returnList;

    }

    // Remove all entries whose collection has been garbage collected.

    public synchronized static void purgeCollected()
    {
        // Synchronized like the register methods, so removal through the iterator never overlaps a
        // concurrent addFirst.
        ListIterator it = trackedObjects.listIterator();

        boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);

        if(verbose)
        {
        	trace.log(TraceLevel.VERBOSE, "LeakSeeker: before purgeCollected, objects tracked:"+trackedObjects.size());
        }

        while(it.hasNext()) {
            ObjectTracker tracker = (ObjectTracker) it.next();
            if (tracker.getCollection() == null) {
                it.remove();
            }
        }

        if(verbose)
        {
        	trace.log(TraceLevel.VERBOSE, "LeakSeeker: after purgeCollected, objects tracked:"+trackedObjects.size());
        }
    }

    //used for trace.
    protected static Trace trace= Trace.getInstance(ObjectTracker.class);


    protected final java.lang.ref.WeakReference reference;
    protected final String allocationSite;
    protected final StackTraceElement[] allocationStack;
    protected String cid = null;
    protected String type;
    /**
     * Last value computed by getLiveObjects: the current size, 0 once collected, or -1 for an
     * unexpected object.
     */
    protected int cachedSize;
    /**
     * Shared list of all live trackers, newest first; it is changed only inside synchronized
     * static methods.
     */
    private static LinkedList trackedObjects = new LinkedList();
    private static boolean seenTrackedObjects=false;
}
