package com.sydalia.javaperf.replay.plugin.executor;

import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.log.plugin.aggregator.Aggregator;
import com.sydalia.javaperf.replay.plugin.ThreadAction;
import com.sydalia.javaperf.replay.plugin.model.ALogModel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This guy takes an ALogModel and runs it.
 */
public class Executor extends Thread {
    // the model
    protected ALogModel model;

    // map of thread name to the real thread object
    protected HashMap threadMap = new HashMap();

    // bookkeeping for the creation of threads
    protected int createdThreads = 0;

    // how many actions we've completed
    protected int completedActions = 0;

    // progress listener
    protected ExecutorListener listener;

	protected Aggregator aggregator;

	protected GlobalData globalData;

	/**
     * cons
     */
    public Executor(ALogModel model) {
        // save the model
        this.model = model;

        // create the threads
        synchronized (this) {
            // Each ReplayThread calls notifyCreation() as soon as it runs, but that method is
            // synchronized on this executor, so the callbacks block until wait() below releases
            // the monitor.
            for (Iterator i = model.getThreadNames().iterator(); i.hasNext(); ) {
                String threadName = (String) i.next();
                ReplayThread thread = new ReplayThread(threadName, this);
                thread.start();
                threadMap.put(threadName, thread);
            }

            try {
                // Releases the monitor until notifyCreation() has counted every thread; an empty
                // thread list needs no wait.
                while (createdThreads < threadMap.size()) {
                    wait();
                }
            } catch (InterruptedException ie) {}
        }

		// Now create Aggregator
		aggregator = new Aggregator(model.getStartTime(),
									model.getStartTime(),
									null,
									false);
    }


    /**
     * Set the listener
     */
    public void setListener(ExecutorListener listener) {
        this.listener = listener;
    }


    /**
     * Notification that a thread was created
     */
    public synchronized void notifyCreation() {
        // increment created threads
        createdThreads++;

        // if we now have them all, notify
        if (createdThreads >= threadMap.size()) {
            // Wakes the constructor; with an empty map no thread exists to call this.
            notify();
        }
    }


    /**
     * Return percent completed.  We have to do it this way since
     * actions executed are scattered across threads.
     */
    public double getPercentComplete() {
        // Both counts are ints, so the cast keeps this a fraction from 0.0 to 1.0; with zero
        // actions it yields NaN.
        return (double) completedActions / model.getActionCount();
    }
    /**
     * @return the globalData
     */
    public GlobalData getGlobalData() {
        return globalData;
    }
    /**
     * Once all the threads are ready, run through that action list
     */
    public void run() {
        try {
            // Fixed delay before replay; an interrupt cuts it short and is ignored.
            Thread.sleep(5000);
        } catch (InterruptedException ie) {}

        try {
            // get the model's action count
            long actionCount = model.getActionCount();

            // reset the model
            model.reset();

            // execute each action
            for (int i = 0; i < actionCount; i++) {
                // get the next action
                ThreadAction action = model.getNextAction();

                // look up the replay thread
                String threadName = action.getThreadName();
                // Null when the action names a thread not in getThreadNames(), and the
                // synchronized block below then throws a NullPointerException that ends the whole
                // run.
                ReplayThread rt = (ReplayThread) threadMap.get(threadName);

                // set the action
                synchronized(rt) {
                    // Holding rt's monitor across execute() and wait() means the replay thread
                    // cannot wake and finish before this thread is waiting, so its done-notify
                    // cannot be lost.
                    rt.setAction(action);
                    rt.execute();
                    try {
                        // Releases rt so the replay thread can run the action; returns after it
                        // calls notify(), so actions execute strictly one at a time in file order.
                        rt.wait();
                    } catch (InterruptedException ie) {}
                }

                // update progress
                completedActions++;

                if (listener != null) {
                    listener.executionUpdate(completedActions, model.getActionCount());
                }
            }
            
			// put the global data in a file and deserialize it
            try {
            	// Runs only after the loop, so every action has been aggregated first.
            	GlobalData gba = aggregator.resetGlobalData(model.getEndTime());
                

            	 // Writes and reads back through the file "foo" in the working directory, so
            	 // globalData holds a serialized copy of the aggregator's result; any failure
            	 // leaves globalData null and is reported to the listener.
            	 ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream( "foo" ) );
                 oos.writeObject( gba );
                 oos.close();

                 // read the gba obj

                 ObjectInputStream ois = new ObjectInputStream(new FileInputStream("foo"));

                 globalData = (GlobalData) ois.readObject();
            	}catch (Exception e ) {
            		if(listener != null) {
            			listener.executionError(e.toString());
            		}

				}

		   
		   
            // have the threads all shutdown
            for (Iterator i = threadMap.values().iterator(); i.hasNext(); ) {
                ReplayThread rt = (ReplayThread) i.next();
                // Must happen after the loop; each thread then leaves its wait loop and ends.
                rt.youDieNow();
            }

            // notify the listener that we're done
            if (listener != null) {
                listener.executionComplete(this);
            }
        } catch (Exception e) {
            System.err.println("Error executing: " + e);
        }
    }


    /**
     * This is called when ReplayThreads call back
     */
    public synchronized void execute(ReplayThread thread) {
        // Synchronized on the executor so only one action's data is built and aggregated at a
        // time.
        ThreadAction currentAction = thread.getAction();
        LoggerPassedData lpd = LoggerDTO.getLoggerPassedData();
        lpd.setInvocationType(currentAction.getType());
        lpd.setCapturedArguments(currentAction.getArgument());
        lpd.setClassName(currentAction.getObjName());
        lpd.setMethodName(currentAction.getTagName());
        lpd.setLogEvent(currentAction.getBeginEnd());
        lpd.setHttpUril(currentAction.getUri());
        lpd.setHttpMethod(currentAction.getMethod());
        lpd.setSql(currentAction.getSql());
        lpd.setSmartLinkColor(null);
        lpd.setEventTimestamp(currentAction.getEventTime());
        lpd.setCpuTime(currentAction.getCpuTime());
        lpd.setProcessId(currentAction.getLwpid());

		// The passed data is cleared even if aggregate() throws, so a failed action leaves nothing
		// behind for the next one.
		try {
			// Send the action data to the aggregator which should
			// aggregate the data
	        aggregator.aggregate(lpd);
		} 
		finally {
			LoggerDTO.clearPassedData();
		}
    }
}
