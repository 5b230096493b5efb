package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceConstants;
import com.sydalia.javaperf.trace.TraceContext;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;
import java.util.Arrays;

/**
 * This is the default formatter implementation
 * that formats a message as the standard java
 * trace/log entry
 **/
public class DefaultFormatter extends Formatter
{
    /**
     * Returns this singleton instance
     **/
    public static DefaultFormatter getInstance()
    {
        return(instance);
    }

   /**
    * Format this message
    * @param handler the handler that is invoking
    * this format operation
    * @param formatterRef the formatter reference
    * dispatching to this format operation
    * @param time time in milliseconds when the trace/log
    * entry was created
    * @param traceLevel The level of severity for this
    * trace/log entry
    * @param trace the trace/log point that prodcued
    * this entry
    * @param requestor the object that initiated the
    * state that caused this trace/log entry to be produced
    * @param message the trace/log message to be logged
    * @param parameters optional message parameters that
    * are used in formatting a message
    * @param cause a trowable that caused this entry to be
    * produced
    * @param writer the writer that is to receive this
    * entry in encoded form
    **/
    public void format(HandlerReference handler, FormatterReference formatterRef,
                       long time, TraceLevel traceLevel, Trace trace, Object requestor,
                       String message, Object[] parameters, Throwable cause, PrintWriter writer)
    {
        // Without a writer there is nowhere to emit the entry, so the message is dropped before
        // any formatting work is done.
        if (writer == null)
        {
            return;
        }

        // get request/transaction id
        String requestID = null;
        if(requestor instanceof TraceContext)
        {
            Object traceContextData = null;
            // A failure while reading the context must not lose the log entry, so it is only
            // traced at DEBUG and the entry is written without a request id.
            try
            {
                traceContextData = ((TraceContext)requestor).getTraceContextData();
            }
            catch(Throwable t)
            {
                TraceTrace.log(TraceLevel.DEBUG, this, "ignored", t);
            }

            if (traceContextData != null)
            {
                requestID = String.valueOf(traceContextData);
            }
        }


        // The message text is used as a message id; when no catalog entry matches, the raw message
        // and its parameters are printed unchanged.
        MessageFormatter.Message messageObject = MessageFormatter.getMessageFormatter(trace).findMessageByMessageID(message);
        if (messageObject != null)
        {
            // check for default format
            MessageFormatter.Format formatObject = messageObject.getDefaultFormat();
            if (formatObject != null)
            {
                String result = formatObject.format(parameters);
                if (result != null)
                {
                    // Once the catalog format has consumed the parameters they are cleared so they
                    // are not appended a second time as a list.
                    message = result;
                    parameters = null;
                }

                // see if there is a trace level override
                TraceLevel lvl = formatObject.getTraceLevel();
                if (lvl != null)
                {
                    // A catalog format can raise or lower the entry's level, so the handler's
                    // filter is applied again here against the new level.
                    if (handler.isTraceLevelEnabled(lvl) == false)
                        return; // handler does not allow this trace level

                    traceLevel = lvl;
                }
            }
        }

        // Locking on the writer keeps the lines of one entry together when several threads share
        // the same writer.
        synchronized(writer)
        {
            // print trace level & time
            if (traceLevel != null)
            {
                // print product id
                writer.print(TraceConstants.PRODUCT_ID);
                writer.print("[");
                writer.print(traceLevel.name);
                writer.print("][");
                writer.print(Thread.currentThread().getName());
                writer.print("] ");

                DateFormatter.format(time, writer);

                writer.print(": ");
            }

            // print main message
            boolean skipPrefix = print(traceLevel, message, false, writer);

            // print any parameters
            if (parameters != null)
            {
                print(traceLevel, ": " + Arrays.asList(parameters), skipPrefix, writer);
            }


            // In compact mode the subsystem and request id suffix is left off.
            if(traceLevel != null && compact == false)
            {
                writer.print(" <");
                String subsystem = (trace != null) ? trace.getSubsystem() : null;
                // Only the part after the last dot is printed, for example "a.b.Cache" becomes
                // "Cache"; a name with no dot is printed whole.
                writer.print((subsystem != null) ?
                             subsystem.substring(subsystem.lastIndexOf(".")+1): "unknown");
                if(requestID != null)
                {
                    writer.print(":");
                    writer.print(requestID);
                }

                writer.print(">");
            }

            if (cause != null)
            {
                StringBufferWriter sbw = new StringBufferWriter();
                cause.printStackTrace(sbw);
                // Passing true makes every line of the stack trace start on a new line with its
                // own prefix, unless compact mode joins them with spaces.
                print(traceLevel, sbw.toString(), true, writer);
            }

            //end the log entry
            writer.println();
        }
    }

    /**
     * Writes the string one line at a time, accepting CR, LF and CRLF as line breaks. Before each
     * line that comes after a break, the product, level and thread prefix is written again.
     * Returns whether the last line written ended with a break.
     */
    private boolean print(TraceLevel traceLevel, String string, boolean skipPrefix, PrintWriter writer)
    {
        boolean leadingNewLine = true;
        boolean startsWithNewLine = false;


        char[] chars = string != null ? string.toCharArray() : null;
        int len = chars != null ? chars.length : 0;

        // A null or empty string writes nothing and returns skipPrefix unchanged.
        for(int nStart=0, nEnd; nStart < len;)
        {
            nEnd = nStart;

            boolean newLineFound = false;
            int nLast = nEnd;
            while(newLineFound==false && nEnd < len)
            {
                char c1=chars[nEnd++];
                nLast = nEnd;
                if (c1=='\r')
                {
                    nLast = nEnd-1;
                    // A CR followed by LF counts as a single break, so CRLF does not produce an
                    // empty line.
                    if (nEnd < len && chars[nEnd]=='\n')
                    {
                        nEnd++;
                    }
                    newLineFound = true;

                    // This records only the breaks that come before any visible character; in that
                    // case the next line gets a bare line break and no prefix.
                    if (leadingNewLine)
                    {
                        startsWithNewLine = true;
                    }
                }
                else if(c1=='\n')
                {
                    nLast = nEnd-1;
                    newLineFound = true;

                    if (leadingNewLine)
                    {
                        startsWithNewLine = true;
                    }
                }
                else
                {
                    leadingNewLine = false;
                }
            }

            // A segment is written only if it holds at least two characters, so for "a\nbc" the
            // lone "a" is dropped and only "bc" is written.
            if (nLast > nStart+1)
            {
                if (skipPrefix)
                {
                    if(compact)
                    {
                        writer.print(" ");
                    }
                    else
                    {
                        if (startsWithNewLine)
                        {
                            writer.println();
                        }
                        else
                        {
                            writer.println();

                            // print product id
                            if (traceLevel != null)
                            {
                                writer.print(TraceConstants.PRODUCT_ID);
                                writer.print("[");
                                writer.print(traceLevel.name);
                                writer.print("][");
                                writer.print(Thread.currentThread().getName());
                                writer.print("] ");
                            }
                        }
                    }
                }

                writer.write(chars, nStart, nLast-nStart);

                // Each following line starts a new output line only if this segment ended with a
                // break; text that did not end in a break continues on the same line.
                skipPrefix = newLineFound;
            }

            nStart = nEnd;
        }

        return(skipPrefix);
    }

    /**
     * This is read once, when the singleton is created, so changing the property later has no
     * effect.
     */
    private boolean compact =
        ("compact".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.trace.format")));
    private long lastTime;

    private static final DefaultFormatter instance =
        new DefaultFormatter();
}
