package com.sydalia.shared.util.memory;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.jre.JreVersion;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Helper program for getting threads data.
 * use:
 * <ul>
 * <li> {@link #serverClassFunction(ServerClassDataInterface)}
 * <li> run() ( for direct invocation )
 * </ul>
 */
public class ThreadsReporter implements ServerClassInterface, Runnable {
/**
 * Service name that ClientRequestor uses to reach serverClassFunction on an agent.
 */
public static final String SERVICE_ID = "in-list-threads";

    /** 
    *******************************************************************************
    * Called upon agent service request.
    * Prints thread's data  on client's stdout.
    *******************************************************************************
    */
    
    public void serverClassFunction (ServerClassDataInterface data) throws Exception {

        // read ( till end ) the incoming stream

        InputStream i = data.getInputStream();
        while (i.read() != -1);

        // print threads data

        doWork ((new EnhancedOutputStream(data.getOutputStream())).getUtf8PrintStream());
    }
    
    /** 
     *******************************************************************************
     *  runs ThreadsReporter component
     *******************************************************************************
     */
    
    public void run () {
        try {
            // Timestamp first, so each dump in the stdout log can be dated.
            System.out.println (new EnhancedTime().getTimeForTextMessage(true)); 
            ThreadsReporter.dump (System.out);
        } 
        catch (Exception e) { PssInternalException.printMessageStackTrace(e); }
    }
    
    /** 
    *******************************************************************************
    * prints xml data of the threads to (agent's ) stdout 
    * @param outputstream
    *******************************************************************************
    */
    
    private void doWork (PrintStream o ) {
        // xml header
        
        o.print ("<root><![CDATA[");
        
        // The timestamp and reports go inside CDATA, so stack text containing "<" or "&" does not
        // break the XML. A "]]>" inside the text would still end the section early.
        o.println (new EnhancedTime().getTimeForTextMessage(true)); 
        this.threadsPrint (o);
        // The full stack dump relies on Thread.getAllStackTraces, which needs Java 5. On older
        // JREs only the short group listing is sent.
        if ((new JreVersion()).is15OrHigher()) {
            ThreadsReporter.dump (o);
        }

        // xml closing tag
        
        o.print ("]]></root>");
    }

    /** 
     *******************************************************************************
     * prints the stack of all threads  to a file
     * @param filename
     * @exception Exception
     *******************************************************************************
     */
    
    public void dump (String filename) throws Exception {
        // If any print below throws, the streams are not closed; nothing here uses try/finally.
        FileOutputStream out = new FileOutputStream (filename);
        PrintStream stream = new PrintStream (out);
        stream.println (new EnhancedTime().getTimeForTextMessage(true)); 
        this.threadsPrint (stream);
        ThreadsReporter.dump (stream);
        stream.flush();
        out.flush();
        // Closing the PrintStream also closes the underlying FileOutputStream, so the second close
        // does no further work.
        stream.close();
        out.close();
    }
    
    /** 
     *******************************************************************************
     * Prints stackTrace of all threads and returns it as string
     * @return stack report as string
     * @exception PssInternalException
     *******************************************************************************
     */
    
    public static String dumpToString () throws PssInternalException {
        DynamicBufferPrintStream printStream = new DynamicBufferPrintStream();
        // Only the full stack section is captured; the short thread-group listing is not included.
        dump (printStream.getPrint());
        String result = printStream.getResultString();
        return result;
    }
    
    /** 
     *******************************************************************************
     * Prints stackTrace of all threads 
     * @param outputStream
     *******************************************************************************
     */
    
    public static void dump (PrintStream o) {
        o.println ("===========");
        o.println ("full print");
        o.println ("===========");
        // The snapshot is taken once. Threads started afterwards are absent, and ones that ended
        // still appear with their last stack.
        Map allStacks = Thread.getAllStackTraces();
        Iterator i = allStacks.keySet ().iterator ();
        while (i.hasNext()) {
            Thread t = (Thread) i.next();
            ThreadsReporter.stackPrint (o, t, (StackTraceElement[]) allStacks.get (t) );
        }
    }

    /** 
     *******************************************************************************
     * Returns the threads report of the agent for a network alias
     * @param nwAlias
     * @return the text of the returned document's root
     *******************************************************************************
     */
    
    public static String getAgentThreads (String nwAlias) throws PssInternalException {
        
        ClientRequestor cr;
        // A null alias uses the requestor's default target; otherwise the named network alias is
        // addressed.
        if (nwAlias == null) {
            cr = new ClientRequestor (ThreadsReporter.SERVICE_ID);
        }
        else {
            cr = new ClientRequestor (ThreadsReporter.SERVICE_ID, nwAlias);
        }
        // The request body is a placeholder; serverClassFunction reads and discards it.
        ClientData data = new ClientData (new Document (new Element ("a")));
        data = cr.sendAndReceive (data);
        // The reply is the CDATA text wrapped in <root> by doWork.
        String out = (new XmlBuilder(data.getReturnedInputStream())).getRoot().getText();
        return out;
    }

    /** 
     *******************************************************************************
     * Helper function for creating stackTrace. uses by {@link #dump(PrintStream)}
     * @param outputStream 
     * @param thread    to be dumped
     * @param trace     the stackTrace as array of elements
     *******************************************************************************
     */
    
    private static void stackPrint (PrintStream o, Thread t, StackTraceElement[] trace) {
        ThreadsReporter.printThreadData (t, 0, o);
        // An empty trace (e.g. a thread not yet started) prints only the header line.
        for (int i = 0; i < trace.length; i++) {
            o.println ("   " + trace[i].toString ());
        }
    }
    
    /** 
     *******************************************************************************
     * @return number of all running threads.
     *******************************************************************************
     */
    
    public int threadsAmount () {
        Map allStacks = Thread.getAllStackTraces();
        return allStacks.size();
    }
    
    /** 
     *******************************************************************************
     * Prints short threads report
     * @param o - outputStream
     * @return the number of visited threads
     *******************************************************************************
     */
    
    private int threadsPrint (PrintStream o) {
        o.println ("===========");
        o.println ("short print");
        o.println ("===========");
        
        // Climbs from the current group to the top group so visit covers every thread in the JVM.
        // This assumes the current group has a parent; when it is already the top group,
        // getParent() returns null here and the loop throws.
        ThreadGroup root = Thread.currentThread().getThreadGroup().getParent();
        while (root.getParent() != null){
            root = root.getParent();
        }
        
        // The count is computed but only returned; callers here ignore it.
        int amountOfTreads = visit (root, 0, o);
        
        return amountOfTreads;
    }
    
    // This method recursively visits all thread groups under `group'.
    
    /** 
     *******************************************************************************
     * For internal use, used by {@link #threadsPrint(PrintStream)}
     * @param group
     * @param level
     * @param stream
     * @return the number of all running threads
     *******************************************************************************
     */
    
    private int visit (ThreadGroup group, int level, PrintStream o) {
        // Get threads in `group'
        int numThreads = group.activeCount();
        // activeCount is only an estimate, so the array is doubled to leave room for threads
        // started meanwhile. enumerate silently drops any excess, so a few threads can still be
        // missed.
        Thread[] threads = new Thread[numThreads*2];
        // Non-recursive enumeration; subgroups are handled by the recursion below so each level
        // can be indented.
        numThreads = group.enumerate(threads, false);
        
        // The total counts threads even when o is null, so the method also works purely as a
        // counter.
        int summaryThreads = numThreads;
        
        // Enumerate each thread in `group'
        if (o != null) {
            for (int i=0; i<numThreads; i++) {
                // Get thread
                Thread thread = threads[i];
                
                // process
                printThreadData (thread, level, o);
            }
        }

        // Get thread subgroups of `group'
        int numGroups = group.activeGroupCount();
        // Doubled for the same reason as the thread array.
        ThreadGroup[] groups = new ThreadGroup[numGroups*2];
        numGroups = group.enumerate(groups, false);
        
        // Recursively visit each subgroup
        for (int i=0; i<numGroups; i++) {
            // Each nesting level adds one tab of indentation in the output.
            summaryThreads  += visit (groups[i], level+1, o);
        }
        return summaryThreads;
    }

    /** 
     *******************************************************************************
     * Helper function to print specified thread. used by {@link #visit( ThreadGroup, int, PrintStream)}
     * @param thread    
     * @param level
     * @param stream
     *******************************************************************************
     */
    
    private static void printThreadData (Thread thread, int level, PrintStream o) {
        // Non-daemon threads are labeled "worker".
        String threadType =  "worker";
        if (thread.isDaemon ()) {
            threadType =  "daemon";
        }
        // Fixed-width columns of 70, 10, 70 and 100 characters keep the output aligned. Longer
        // values are cut, e.g. a 75-character thread name keeps its first 70 characters.
        String threadData = 
            ThreadsReporter.strFormat (thread.toString (), 70) + 
            ThreadsReporter.strFormat (threadType, 10) + 
            ThreadsReporter.strFormat (thread.getClass ().getName (), 70) +
            ThreadsReporter.strFormat (thread.hashCode (), 100)
            ;
        tabbedPrint (level, threadData, o);
    }
    
    // prints the line indented by the given number of tabs
    
    private static void tabbedPrint (int tabs, String s, PrintStream out ){
        // A negative tabs value would never reach equality here, so the loop would not end;
        // callers only pass levels of 0 or more.
        for (int i =0; i != tabs; i++){
            out.print ("\t");
        }
        out.println (s);
    }
    
    /**
     * Formats the number as decimal text, then pads or cuts it to width l.
     */
    private static String strFormat (int s, int l) {
        Integer i = new Integer (s);
        return ThreadsReporter.strFormat (i.toString (), l);
    }
    
    private static String strFormat (String s, int l) {
        // A null value is printed as blanks of the column width.
        if (s == null) {
            s = " ";
        }
        int sl = s.length();
        if (sl < l) {
            // Padding by string concatenation costs time roughly proportional to the square of the
            // width; widths here stay at 100 or less.
            for (int i=0; i < (l-sl); i++) {
                s = s + " ";
            }
        }
        else if (s.length() > l) {
            s = s.substring (0,l);
        }
        return s;
    }
}
