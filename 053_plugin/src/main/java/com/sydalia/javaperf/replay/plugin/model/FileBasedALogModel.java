package com.sydalia.javaperf.replay.plugin.model;

import com.sydalia.javaperf.replay.plugin.ThreadAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Model that just uses standard files
 */
public class FileBasedALogModel extends AbstractALogModel {
    // the total number of actions
    protected int actionCount;

    // our thread names
    protected List threadNames;

    // access to the file
    protected BufferedReader reader;


    /**
     * cons
     */
    public FileBasedALogModel(File file) throws IOException {
        super(file);
    }

    /**
     * We do nothing here
     */
    protected void fireParseStart() {
        // no-op
    }


    /**
     * Record the thread name and increment action count
     */
    protected void fireActionRead(ThreadAction action) throws IOException {
        // Created lazily, so with no lines read getThreadCount() throws and getThreadNames()
        // returns null.
        if (threadNames == null) {
            threadNames = new ArrayList();
        }

        String threadName = action.getThreadName();
        // List lookup keeps first-seen order but is linear per line.
        if (!threadNames.contains(threadName)) {
            threadNames.add(threadName);
        }

        actionCount++;
    }


    /**
     * We do nothing here
     */
    protected void fireParseComplete() {
        // no-op
    }


    /**
     * The number of threads
     */
    public int getThreadCount() {
        return threadNames.size();
    }


    /**
     * The name of the threads in the file
     */
    public List getThreadNames() {
        return threadNames;
    }


    /**
     * The number of actions
     */
    public int getActionCount() {
        return actionCount;
    }


    /**
     * Reset the action pointer back to the beginning
     */
    public void reset()  {
        // Dropping the reader makes the next getNextAction() reopen the file from the first line;
        // the old reader is not closed.
        reader = null;
    }


    /**
     * The next action
     */
    public ThreadAction getNextAction() throws IOException {
        // open the file if we have to
        if (reader == null) {
            // Actions are read again from disk in the same order the parse counted them; past the
            // end readLine() gives null, which is passed to ThreadAction.
            reader = new BufferedReader(new FileReader(getFile()));
        }

        // read the action
        String nextLine = reader.readLine();

        // build it
        return new ThreadAction(nextLine);
    }
}
