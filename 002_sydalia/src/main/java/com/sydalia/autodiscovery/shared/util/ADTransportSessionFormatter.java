/*
 * Formats log records as delimited text blocks for transport session logs and changes how thrown
 * exceptions and cause chains are written. format() assembles time, method, message, an optional
 * repeat notice, the record's extra text, any thrown exception and each parameter, then ends with
 * a ruler line. Throwable parameters go through log(), which follows getNextCause() down the
 * chain. It writes only the message of each exception that has a cause, and a full stack trace for
 * the last one.
 */
package com.sydalia.autodiscovery.shared.util;

import com.javelin.util.logging.LogRecord;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.PssFormatter;
import com.sydalia.shared.util.logger.PssLogRecord;
import com.sydalia.shared.util.logger.TimeCycleLogRecord;
import com.sydalia.shared.util.streams.StringStream;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Date;

import org.jdom.Element;

public class ADTransportSessionFormatter extends PssFormatter
{
	/**
	 * Handles the last exception of a chain by writing its stack trace; subclasses can override it
	 * separately from exceptionLogThrow.
	 */
	protected void exceptionLog(Throwable th, StringBuffer buffer) {
		
		exceptionLogThrow(th, buffer);
	}

	/**
	 * A null message is appended as the text "null", since StringBuffer does so.
	 */
	protected void exceptionLogMessage(Throwable th, StringBuffer buffer) {
		buffer.append(DELIMETER);
        buffer.append("Exception : ");
        buffer.append(th.getMessage());
	}

	protected void exceptionLogThrow(Throwable th, StringBuffer buffer) {
        buffer.append(DELIMETER);
        buffer.append("Frame     : ");
        StringWriter sw = new StringWriter();
        // PssInternalException prints through its own printMessageStackTrace; every other type
        // uses the standard stack trace.
        if (th instanceof PssInternalException)
            ((PssInternalException) th).printMessageStackTrace(new PrintWriter(sw));
        else
            th.printStackTrace(new PrintWriter(sw));
        buffer.append(sw.toString());		
	}
	
	 /**
	  * InvocationTargetException, SQLException and RemoteException keep their linked exception in
	  * getTargetException, getNextException and detail, so they are checked first. Any other type
	  * is asked for getCause by reflection, and any failure of that lookup or call returns null,
	  * which ends the chain in log().
	  */
	 private Throwable getNextCause(Throwable t)
     {
         if (t instanceof InvocationTargetException && ((InvocationTargetException)t).getTargetException() != null)
             return ((InvocationTargetException)t).getTargetException();
         if (t instanceof SQLException)
             return ((SQLException)t).getNextException();
         if (t instanceof java.rmi.RemoteException)
             return ((RemoteException)t).detail;

         Throwable causeThrowable = null;

         try
         {
             if (t.getClass().getMethod("getCause", null) == null)
                 return null;
             else
                 causeThrowable = (Throwable)t.getClass().getMethod("getCause", null).invoke(t, null);
         }
         catch (Exception exp)
         {
             return null;
         }

         return causeThrowable;
     }
	 
	 

	    public String format(LogRecord record)
	    {
	        StringBuffer buf = new StringBuffer(DELIMETER);
	        buf.append(DELIMETER);
	        buf.append("Time      : ");
	        buf.append(sf.format(new Date(record.getMillis())));
	        buf.append(DELIMETER);
	        buf.append("Method    : ");
	        buf.append(record.getSourceMethodName());
	        buf.append(DELIMETER);
	        buf.append(record.getMessage());
	        // The cycle is in milliseconds and integer division truncates: 7,200,000 gives 2
	        // hours, 5,400,000 gives 1.
	        if (record instanceof TimeCycleLogRecord)
	            if (((TimeCycleLogRecord)record).getCallTime() == 2)
	            {
	                buf.append(DELIMETER);
	                buf.append("This message has appeared for the second time in ");
	                buf.append(((TimeCycleLogRecord)record).getMsgCycle() / 1000 / 3600);
	                buf.append(" hours. Further occurrences will be ignored.");
	            }
	        // This cast is unconditional, so every record passed in must be a PssLogRecord or a
	        // ClassCastException is thrown.
	        if (((PssLogRecord)record).getMore() != null)
	        {
	            buf.append(DELIMETER);
	            buf.append("More      : ");
	            buf.append(((PssLogRecord)record).getMore());
	        }
	        // Either a live throwable or only a stored stack trace is enough to write the thrown
	        // section.
	        if (record.getThrown() != null || record.getThrownStackTrace() != null)
	        	logThrown(buf, record);
	        if (record.getParameters() != null)
	        {
	            buf.append(DELIMETER);
	            buf.append("Params    : ");
	            for (int index = 0; index < record.getParameters().length; index++)
	            {
	                buf.append(DELIMETER);
	                if (record.getParameters()[index] instanceof Element)
	                    buf.append(new XmlPrinter((Element)record.getParameters()[index]).toString());
	                else if (record.getParameters()[index] instanceof Throwable)
	                    log(buf, (Throwable)record.getParameters()[index]);
	                else if(record.getParameters()[index] instanceof InputStream) {
	                	// Reads the stream to its end into the buffer, consuming it; a failure
	                	// adds a fallback line instead of losing the whole record.
	                	try {
							new StringStream((InputStream)record.getParameters()[index]).loadAllToStringBuffer(buf);
						} catch(Exception ex) {
							buf.append(record.getParameters()[index]+" can not be printed due errors.");
						}
	                }
	                else
	                    buf.append(record.getParameters()[index]);
	            }
	        }
	        buf.append(DELIMETER);
	        buf.append("========================================");
	        return buf.toString();
	    }

	    /**
	     * Recursive: for a chain A caused by B, with B having no cause, it writes "Exception : "
	     * plus A's message, then B's full stack trace under "Frame".
	     */
	    public void log(StringBuffer b, Throwable t)
	    {
	        Throwable cause = getNextCause(t);
	        if (cause != null)
	        {
	            exceptionLogMessage(t, b);
	            log(b, cause);
	        }
	        else
	        {
	            exceptionLog(t, b);
	        }
	    }

}
