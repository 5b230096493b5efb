/*
 * Base for named formatters: a subclass writes one trace event to the given PrintWriter and
 * receives the handler and formatter references through which the event arrived.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.PrintWriter;

public abstract class Formatter
{
  protected Formatter()
  {
  }

  public abstract void format(HandlerReference handlerReference, FormatterReference formatterReference, long timeMillis, TraceLevel traceLevel, Trace trace,
    Object requestor, String message, Object[] arguments, Throwable t, PrintWriter out);
}
