package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton that holds a list of loaded classes.
 */

public class LatestLoadedClassesList
{
    private static LatestLoadedClassesList instance = null;
    private static final Trace trace = Trace.getInstance (LatestLoadedClassesList.class);

    private List latestClassesList;
    private Object latestClassesListLockObject = new Object ();

    /**
     * Constructs a new singleton.
     */
    private LatestLoadedClassesList ()
    {
        latestClassesList = new ArrayList ();
    }

    /**
     * Getter method for the singleton instance.
     * 
     * @return The singleton instance.
     */
    public static LatestLoadedClassesList getInstance ()
    {
        // Creation is not synchronized; two threads entering together can each build an instance
        // and each start a logger thread.
        if (instance == null)
        {
            instance = new LatestLoadedClassesList ();
            LoadedClassesLoggerThread latestLoadedClassesLogger = new LoadedClassesLoggerThread (instance);
            Thread latestLoadedClassesLoggerThread = new Thread (latestLoadedClassesLogger);
            latestLoadedClassesLoggerThread.setName ("Latest Loaded Classes Logger Thread");
            // Daemon, so the logger thread does not keep the JVM alive on shutdown.
            latestLoadedClassesLoggerThread.setDaemon (true);
            latestLoadedClassesLoggerThread.start ();
        }

        return instance;
    }

    /**
     * Adds a new node to the latest classes list.
     * 
     * @param newNode The new node to add to the list.
     */
    public void AddNewNode (Object newNode)
    {
        synchronized (latestClassesListLockObject)
        {
            latestClassesList.add (newNode);
        }
    }

    /**
     * Returns a list with all classes to process and creates a new empty list for further classes to process.
     *  
     * @return A list with all classes to process.
     */
    public List getClassesListToProcess()
    {
        trace.log(TraceLevel.VERBOSE, "@@@@ inside getClassesListToProcess");
        List classesListToProcess = null;

        // Swapping in a new list under the lock hands the old list to the caller whole; later adds
        // go only to the new list.
        synchronized (latestClassesListLockObject)
        {
            classesListToProcess = latestClassesList;
            latestClassesList = new ArrayList();
        }
        return classesListToProcess;
    }
}
