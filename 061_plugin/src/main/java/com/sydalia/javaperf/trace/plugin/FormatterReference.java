/*
 * Binds a formatter to the place it is used and forwards format calls to it, passing itself along
 * so the formatter knows which reference invoked it. A reference with no formatter makes format do
 * nothing.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.PrintWriter;

public final class FormatterReference
{
  FormatterReference(FormattedTraceManager formattedTraceManager, Formatter formatter)
  {
    this.formattedTraceManager = formattedTraceManager;
    this.formatter = formatter;
  }

  public void format(HandlerReference handlerReference, long timeMillis, TraceLevel traceLevel, Trace trace, Object requestor, String message, Object[] arguments,
                     Throwable t, PrintWriter out)
  {
    if (formatter == null)
    {
      return;
    }
    formatter.format(handlerReference, this, timeMillis, traceLevel, trace, requestor, message, arguments, t, out);
  }

  private final FormattedTraceManager formattedTraceManager;
  private final Formatter formatter;
}
