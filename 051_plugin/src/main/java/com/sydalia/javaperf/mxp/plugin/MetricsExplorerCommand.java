/*
 * Carries an expression string to the RuntimeAgent and streams the results back. On the client,
 * execute(in, out) writes the string, then passes every object it reads to the listener until
 * Boolean.FALSE arrives. On the server, processRequest reads the string and puts in a listener
 * that writes each result to the stream. It then evaluates the string through Engine.getInstance()
 * and sends Boolean.FALSE as the end marker. Both sides depend on this order: string first, data
 * objects next, FALSE last.
 */
package com.sydalia.javaperf.mxp.plugin;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.runtime.RuntimeAgentCommand;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A command to be executed remotely by the RuntimeAgent. 
 */
public class MetricsExplorerCommand extends RuntimeAgentCommand
{
	private static final long serialVersionUID = 1L;

	/**
	 * The Class object is looked up by name once and cached in metricsExplorerCommandClass; a
	 * missing class surfaces as NoClassDefFoundError from loadClass.
	 */
	private static Trace trace = Trace.getInstance(MetricsExplorerCommand.metricsExplorerCommandClass == null ? (MetricsExplorerCommand.metricsExplorerCommandClass = loadClass("com.sydalia.javaperf.mxp.plugin.MetricsExplorerCommand")) : MetricsExplorerCommand.metricsExplorerCommandClass);
	
	private String evalString;
	/**
	 * Being transient, the listener is not serialized with the command; on the server
	 * processRequest assigns a new one that writes results to the output stream.
	 */
	private transient MetricsExplorer.QueryMBeanServerListener listener;

	
    public MetricsExplorerCommand(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
    {
        super("com.sydalia.javaperf.mxp");
		this.evalString = evalString;
		this.listener = listener;
    }

    public void execute()
    {
    	execute(evalString, listener);
    }

	private void execute(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
	{
		Engine asmEngine = Engine.getInstance();
		
		// Without an Engine instance nothing is evaluated and the listener gets no data; only an
		// error is logged.
		if (asmEngine != null)
		{
			trace.log(TraceLevel.DEBUG, "asm.engine", new Object[]{asmEngine});
			asmEngine.evaluate(evalString, listener);
		}
		else
		{
			trace.log(TraceLevel.ERROR, "asm.engine.error", new Object[]{asmEngine});
		}
	}
    
    // called by RuntimeAgent client
    public void execute(ObjectInputStream in, ObjectOutputStream out)
    {
    	try
    	{
	        // The expression must go first, because processRequest begins by reading it.
	        out.writeObject(evalString);
	        out.flush();
	        
	        Object data;
	        // Each object other than Boolean.FALSE goes to the listener; FALSE is the end marker
	        // sent by processRequest, and a stream error ends the loop and is only logged.
	        while (!Boolean.FALSE.equals(data = in.readObject()))
	        {
	            trace.log(TraceLevel.DIAGNOSTIC, "client.listener.receiveMBeanData", new Object[]{data});
	            listener.receiveMBeanData(data);
	        }
    	}
    	catch(Throwable t)
    	{
    		trace.log(TraceLevel.ERROR, "unexpected", t);
    	}
    }

    // called by RuntimeAgent server
    public void processRequest(final ObjectInputStream in, final ObjectOutputStream out)
    {
    	try
    	{
    		trace.log(TraceLevel.DEBUG, "enter", new Object[]{"processRequest"});
    		
	        evalString = (String)in.readObject();
	        
	        listener = new MetricsExplorer.QueryMBeanServerListener()
	        {
	            private boolean failed;
	            
				public void receiveMBeanData(Object data)
				{
                    try
                    {
                        // After the first write failure every later item is dropped without
                        // another write attempt, so the evaluation can run on.
                        if (failed) return;
                        out.writeObject(data);
                        // reset clears the stream's record of objects already written, so an
                        // object sent again, even if changed, is written in full instead of as a
                        // back reference.
                        out.reset();
                        trace.log(TraceLevel.DIAGNOSTIC, "server.listener.receiveMBeanData", new Object[]{data});
                        MetricsExplorerCommand.yield();
                    }
                    catch(Throwable t)
                    {
                    	failed = true;
                        trace.log(TraceLevel.ERROR, "server.listener.receiveMBeanData.exception", t);
                    }
				}
	        };
	        
	        execute();
	        // Sent once execute returns, including when no Engine was found, so the client's read
	        // loop can stop.
	        out.writeObject(Boolean.FALSE);
	        out.flush();
    	}
    	catch(Throwable t)
    	{
    		trace.log(TraceLevel.ERROR, "unexpected", t);
    	}
    }
    
    /**
     * Pauses the current thread for one millisecond; any exception, including interruption, is
     * ignored.
     */
    private static void yield()
    {
    	try
    	{
        	Thread.sleep(1);
    	}
    	catch(Throwable t)
    	{
    	}
    }

    /**
     * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the
     * original as its cause.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
    
	static Class metricsExplorerCommandClass;
}
