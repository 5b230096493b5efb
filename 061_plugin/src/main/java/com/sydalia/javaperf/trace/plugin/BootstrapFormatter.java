package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceConstants;
import com.sydalia.javaperf.trace.TraceContext;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Plain-text formatter for trace events.
 */
public class BootstrapFormatter extends Formatter
{

  private long lastTime = 0;
  /**
   * Remembers the previous event's level to decide on banners and separators; it is updated while
   * out is locked.
   */
  private TraceLevel lastTraceLevel;

  public BootstrapFormatter()
  {
    super();
  }

  //Format a trace event for output.
  //
  public void format(
    HandlerReference handlerReference,
    FormatterReference formatterRef,
    long           time,
    TraceLevel     traceLevel,
    Trace          trace,
    Object         requestor,
    String         message,
    Object[]       parameters,
    Throwable      cause,
    PrintWriter    out
  )
  {
    if (out == null) return;

    //Use getTraceContextData() to obtain context information.
    //
    String suffix = null;

    if (requestor instanceof TraceContext)
    {
        Object data = null;
        try
        {
          // A failing context object is traced at DEBUG, and the event still prints, just without
          // a suffix.
          data = ((TraceContext)requestor).getTraceContextData();
        }
        catch (Throwable ignored)
        {
          TraceTrace.log(TraceLevel.DEBUG, this, "ignored", ignored);
        }
        if (data != null) suffix = String.valueOf(data);
    }

    //Retrieve formatting information from the message formatter.
    //
    MessageFormatter.Message message0 = null;
    MessageFormatter.Format format0 = null;
    if ((message0 =
          MessageFormatter.getMessageFormatter(trace).
           findMessageByMessageID(message)
        ) !=  null
    &&  (format0 = message0.getDefaultFormat()) != null
    )
    {
      String formatted = format0.format(parameters);
      if (formatted != null)
      {
        // Once the message has been formatted with its parameters, they are cleared so they are
        // not printed a second time.
        parameters = null;
        message = formatted;
      }
      TraceLevel ntraceLevel =
      format0.getTraceLevel();
      if (ntraceLevel != null)
      {
        // A level taken from the format replaces the event's level. The event is dropped if the
        // handler reference disables that new level.
        if (!handlerReference.isTraceLevelEnabled(ntraceLevel))
        {
          return;
        }
        traceLevel = ntraceLevel;
      }
    }

    // Locking out keeps the lines of concurrent events from interleaving.
    synchronized (out)
    {
    boolean prefix = true;
    //Identify informational trace levels but suppress their prefix.
    //
    if (traceLevel != null
     && traceLevel.severity <= TraceLevel.INFO.severity
    )
    {
      prefix = false;

      // The banner is printed only when the informational level changes, so consecutive events at
      // one level share a single banner.
      if (traceLevel != lastTraceLevel)
      {
        //Entering an informational level: print a level banner.
        //
        out.println();
        out.print(" *** ");
        out.print(traceLevel);
        out.print(" *** ");
        out.println();
        out.println();
      }
    }
    else if (lastTraceLevel != null
          && lastTraceLevel.severity <= TraceLevel.INFO.severity
    )
    {
      //Leaving an informational level: separate with an EOL.
      //
      out.println();
    }
    lastTraceLevel = traceLevel;
    if (traceLevel != null && prefix)
    {
      //Decorate the next print() block with trace level information.
      out.print(TraceConstants.PRODUCT_ID);
      out.print("[");
      out.print(traceLevel.name);
      out.print("]");

      out.print("[");
      out.print(Thread.currentThread().getName());
      out.print("]");
      out.print(" ");

      DateFormatter.format(time, out);
      out.print(": ");
    }

    boolean println = false;

    //Print the event message.
    //
    println =
    print(traceLevel, prefix, message, false, out);

    //Print the event parameters.
    //
    if (parameters != null)
    {
      print(
        traceLevel,
        prefix,
        ": " + Arrays.asList(parameters),
        println,
        out
      );
      //no EOL required here
    }

    if (traceLevel != null && prefix)
    {
      out.print(" <");

      String subsystem = null;

      // Only the last dotted segment is printed; for example, "a.b.Foo" prints "Foo".
      out.print(
        trace != null
        && (subsystem = trace.getSubsystem()) != null
        ? subsystem.substring(subsystem.lastIndexOf(".") + 1)
        : "unknown"
      );

      if (suffix != null)
      {
        out.print(":");
        out.print(suffix);
      }
      out.print(">");
    }

    //Print the stack trace of the cause.
    //
    if (cause != null)
    {
      StringBufferWriter buffer =
      new StringBufferWriter();
      cause.printStackTrace(buffer);

      print(
        traceLevel, prefix, buffer.toString(), true, out
      );
    }
    // Every event ends with a line break, even when the printed text already ended with one.
    out.println();
    }
  }

  //Print a possibly multi-line String to a PrintWriter; returns whether the
  //last line printed ended with an EOLN.
  //
  private boolean print(
    TraceLevel   traceLevel,
    boolean      prefix,
    String       string,
    boolean      println,
    PrintWriter  out
  )
  {
    boolean checkInitialEOLN = true;
    boolean initialEOLN = false;
    char[] chars = string != null ? string.toCharArray() : null;
    int length = chars != null ? chars.length : 0;

    for (
      int start= 0,
        end  =  0,
        last =  0
        ;
        start  < length
        ;
        start  = end
    )
    {
      // Each pass prints one line, from start up to last; end also skips past the line terminator.
      end    = start;
      last   = end;
      boolean nprintln = false;

      //Walk the current line to the next EOLN or EOS.
      //
      while (!nprintln
              &&  end < length
      )
      {
        char ch = chars[end++];
        last = end;
        // A lone CR and a CR LF pair both count as one line end, and last excludes the terminator
        // characters.
        if (ch == '\r')
        {
          //Windows CR LF.
          last   = end - 1;
          if (end < length
          &&  chars[end] == '\n')
          {
            end++;
          }
          nprintln = true;
          if (checkInitialEOLN)
          {
            //The first line had an EOLN.
            initialEOLN = true;
          }
          continue;
        }
        if (ch == '\n')
        {
          //UNIX LF.
          last   = end - 1;
          nprintln = true;
          if (checkInitialEOLN)
          {
            //The first line had an EOLN.
            initialEOLN = true;
          }
          continue;
        }
        // Any ordinary character seen before the first line end means the text did not start with
        // a line break.
        checkInitialEOLN = false;
      }
      //Write (virtual) EOLN for prior line if needed.
      if (println)
      {
        if (initialEOLN)
        {
          //This is a initial \n only event.
          out.println();
        }
        else
        {
          //This is a EOL+ event.
          out.println();

          // The level and thread prefix is repeated on continuation lines, so every output line is
          // tagged.
          if (traceLevel != null && prefix)
          {
            //Decorate the next print() block with trace level information.
            out.print(TraceConstants.PRODUCT_ID);

            out.print("[");
            out.print(traceLevel.name);
            out.print("]");

            out.print("[");
            out.print(Thread.currentThread().getName());
            out.print("]");
            out.print(" ");
          }
        }
      }
      // The terminator is not written here; it is emitted by the next pass or by the caller.
      out.write(chars, start, last - start);
      println  = nprintln;
    }
    // Reports whether the text ended with a line end that has not been printed yet.
    return println;
  }
}
