/*
 * Writes trace events to System.err through a formatter, filtering by level: log resolves a
 * formatter, checks the event's level against the reference's or handler's threshold, then
 * formats, dropping the cause unless stack traces are enabled.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceStream;

import java.io.PrintWriter;

/**
 * Default handler for console output.
 *
 * Uses the Formatter to generate text output to the System.err stream, unless
 * System.err is itself a trace stream.  Stack traces are only output when
 * enabled.
 */
public class ConsoleHandler extends Handler
{

  private final PrintWriter console;
  private boolean stackTracesEnabled;

  public ConsoleHandler(String name)
  {
    super(name);
    PrintWriter console = null;

    // When System.err is already a TraceStream the console stays null, and log then returns before
    // formatting anything.
    if (!(System.err instanceof TraceStream))
    {
      console =
      new PrintWriter(System.err, true);
    }
    this.console = console;
  }

  public void setStackTracesEnabled(
    TraceConfiguration config, boolean enableStackTraces
  )
  {
    this.stackTracesEnabled = enableStackTraces;
  }

  /**
   * {@inheritDoc}
   */
  public void log(
    HandlerReference       handlerReference	  ,
    long                   time	                ,
    TraceLevel             traceLevel	          ,
    Trace                  trace	              ,
  	Object	               requestor	          ,
  	String	               message	            ,
  	Object[]	             parameters	          ,
  	Throwable	             cause	              ,
  	FormatterReference      formatterReference
  )
  {
    // An explicit formatter reference wins; otherwise the handler reference's formatter is used,
    // and with neither the event is dropped.
    if (formatterReference == null)
    {
      if (handlerReference != null)
      {
        formatterReference = handlerReference.getFormatterReference();
      }
      if (formatterReference == null)
      {
        return;
      }
    }

    if (console == null)
    {
      return;
    }
    // A null event level is checked as SYSTEM, though the original, possibly null, level is what
    // reaches the formatter.
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    TraceLevel traceLevel1;
    TraceLevel level  = this.level;
    if ((traceLevel1  =
      handlerReference != null
      ?  handlerReference.getTraceLevel()
      :  null
      ) != null
    )
    {
      // A level set on the handler reference overrides this handler's own level; if both are null,
      // every event passes.
      level = traceLevel1;
    }

    if (level != null && traceLevel0.severity > level.severity)
    {
      return;
    }

    if (stackTracesEnabled)
    {
      formatterReference.format(handlerReference,
        time, traceLevel, trace, requestor, message, parameters, cause, console
      );
    }
    else
    {
      // Passing null as the cause suppresses the stack trace while keeping the message and
      // parameters.
      formatterReference.format(handlerReference,
                                time, traceLevel, trace, requestor, message, parameters, null, console
      );
    }

  }

}
