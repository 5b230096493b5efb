package com.sydalia.javaperf.replay.plugin.model;

import com.sydalia.javaperf.replay.plugin.ThreadAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * This model assumes the file fits in memory. Basically everything is loaded
 * up during construction
 */
public class InMemoryALogModel extends AbstractALogModel {

    /*
     * Actions are stored as java objects in lists.
     */

    // the jvm id of the file
    protected String jvmId;

    // start / stop time of the file
    protected long startTime;
    /**
     * These fields hide the same-named ones in AbstractALogModel, which parseFilename sets; the
     * getters inherited from there read those, not these.
     */
    protected long endTime;

    // the main data elements
    //  1) actions - the dense list that contains all the actions read
    //  2) threadList - the names of the threads (e.g., "TP-Thread-1")
    //  3) threadMap - a HashMap of each thread's top-level actions
    //  4) threadStacks - a HashMap that contains stacks for each thread so we
    //              can process the begin/end stuff
    protected ArrayList actions = new ArrayList();
    protected ArrayList threadList = new ArrayList();
    protected HashMap threadMap = new HashMap();
    protected HashMap threadStacks = new HashMap();

    // position of the next action returned by getNextAction()
    protected int currentActionIndex;


    /**
     * cons
     */
    public InMemoryALogModel() throws IOException {
        // With a null file nothing is parsed, so all lists stay empty and the action count is
        // zero.
        super(null);
    }

    /**
     * cons
     */
    public InMemoryALogModel(File file) throws IOException {
        // parsed here, once the lists above exist
        super(null);
        this.file = file;
        if (file != null) {
            parseFile(file);
        }
    }

    /** 
     * The name of the threads in the file
     */
    public List getThreadNames() {
        return threadList;
    }

    

    /**
     * The number of threads in the file
     */
    public int getThreadCount() {
        return threadList.size();
    }



    /**
     * Return the name of the thread at the provided index. Zero based.
     */
    public String getThreadName(int index) {
        return (String)threadList.get(index);
    }



    /**
     * Get the number of actions in this thing
     */
    public int getActionCount() {
        return actions.size();
    }


    /**
     * Reset
     */
    public void reset() {
        currentActionIndex = 0;
    }


    /**
     * This returns the next action in the file
     */
    public ThreadAction getNextAction() {
        // Must be preceded by reset(); reading past getActionCount() throws
        // IndexOutOfBoundsException.
        return (ThreadAction)actions.get(currentActionIndex++);
    }


    /**
     * The count of actions for a thread
     */
    public int getActionCountForThread(String threadName) {
        int count = 0;

        // get the actions for this list
        ArrayList threadActions = (ArrayList)threadMap.get(threadName);
        if (threadActions != null) {
            count = threadActions.size();
        }

        return count;
    }



    /**
     * Get an action
     */
    public ThreadAction getActionForThread(String threadName, int index) {
        // get the thread actions for the provided name
        ArrayList threadActions = (ArrayList)threadMap.get(threadName);

        // get the action
        return (ThreadAction)threadActions.get(index);
    }



    /**
     * Get an action
     */
    public ThreadAction getAction(int index) {
        return (ThreadAction)actions.get(index);
    }





    /**
     * Get the index of an action
     */
    public int getIndexOfAction(Object action) {
        return actions.indexOf(action);
    }




    ///////////////////////////////////////////////////////////////////////////
    //  local
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Reset everything when we start
     */
    protected void fireParseStart() {
        // threadStacks is not cleared here; it is emptied at parse completion instead.
        actions.clear();
        threadList.clear();
        threadMap.clear();
    }


    /**
     * A single action line
     */
    protected void fireActionRead(ThreadAction action) throws IOException {
        // we need to add this to the thread map as well as the end
        String threadName = action.getThreadName();

        // if this is the first time we see this thread, be sure to add it
        // to the thread list
        if (!threadList.contains(threadName)) {
            // First-seen order, so thread indexes follow the file.
            threadList.add(threadName);
        }

        // add to the a_logger_ file action list
        actions.add(action);

        // now get the threads actions
        ArrayList threadActions = (ArrayList)threadMap.get(threadName);
        // first time this thread has been seen
        if (threadActions == null) {
            // threadMap holds only top-level begins per thread; nested begins go under their
            // parent via addChildAction, and ends are never stored there.
            threadActions = new ArrayList();
            threadMap.put(threadName, threadActions);
        }

        // now take care of possible interactions
        Stack stack = (Stack)threadStacks.get(threadName);
        if (stack == null) {
            stack = new Stack();
            threadStacks.put(threadName, stack);
        }

        // if we're a begin, add to the top level
        if (action.isBegin()) {
            // if there are elements on the stack, add to the top one
            if (stack.isEmpty()) {
                // add
                threadActions.add(action);
            } else {
                // get top element, add to it
                ((ThreadAction)stack.peek()).addChildAction(action);
            }

            // add the begin to the stack
            stack.push(action);
        } else {
            // we have a failure if the stack does not have elements
            if (!stack.isEmpty()) {
                // pop the stack and compare with current
                ThreadAction stackAction = (ThreadAction)stack.pop();

                // compare objName's and method names
                if (!stackAction.getObjName().equals(action.getObjName()) ||
                    !stackAction.getMethod().equals(action.getMethod())) {

                    // An end must match the innermost open begin by object and method name; a
                    // mismatch aborts construction.
                    throw new IOException("File has corrupted stack");
                }
            } else {
                // An unmatched end is tolerated and still kept in the flat action list.
                System.out.println("WARNING: end event with no corresponding begin: " + action);
            }
        }
    }


    /**
     * Complete
     */
    protected void fireParseComplete() {
        // clear the stacks
        threadStacks.clear();
    }
}
