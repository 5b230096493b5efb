package com.sydalia.javaperf.replay.plugin.executor;

import com.sydalia.javaperf.replay.plugin.ThreadAction;

/**
 * This is a thread we create.
 */
public class ReplayThread extends Thread {
    // executor 
    protected Executor executor;

    // the current action
    protected ThreadAction action;

    // am I alive?
    protected boolean isRunning = true;


    /**
     * cons
     */
	public ReplayThread(String threadName, Executor executor) {
        // create us
        setName(threadName);
        // The thread is started by Executor only after this name and back-reference are set.
        this.executor = executor;
    }


    /**
     * Set the action we're to execute
     */
    public void setAction(ThreadAction action) {
        this.action = action;
    }


    /**
     * The current action
     */
    public ThreadAction getAction() {
        return action;
    }


    /**
     * Tell the thread to stop and unblock it so it can exit its loop.
     */
    public synchronized void youDieNow() {
        // Cleared before notify() so the woken loop sees false, skips execute, and exits.
        isRunning = false;
        notify();
    }


    /**
     * Tell the thread to unblock.  The calling thread will continue and thus
     * the thread will process the action.
     */
    public synchronized void execute() {
        // The caller must hold this monitor and then wait() on it to receive the done-notify from
        // run().
        notify();
    }


    /**
     * Actually start executing.
     */
    public void run() {
        // NOTE: this looks a bit odd, and it is.  The point is
        //  that when threads are created, one needs to tell the
        //  caller that it exists.  So that's the thing at the top.
        //  The synchronized block after says that a call to execute()
        //  will get in.  We then sit in a wait() until someone actually
        //  says execute.  Finally we notify that we have executed the action.
        //  This is a ping-pong thing.
        executor.notifyCreation();
        // The monitor is held for the whole loop and released only inside wait(), so execute() and
        // youDieNow() can get in only while this thread waits.
        synchronized (this) {
            while (isRunning) {
                try {
                    wait();
    
                    // if I have to die now...don't do anything
                    if (isRunning) {
                        // Runs the action on this thread, keeping the recorded thread name for the
                        // replay.
                        executor.execute(this);
    
                        // NOTE: this means we're done with this action
                        notify();
                    }
                } catch (InterruptedException ie) {}
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //  Internal
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Log a message
     */
    protected void log(String msg) {
        System.out.println("Thread(" + getName() + "): " + msg);
    }
}
