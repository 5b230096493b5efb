/*
 * Links a handler to a formatter and an optional level threshold for one configured handler
 * reference, and forwards log calls to the handler with itself as the reference. A missing
 * formatter reference is replaced by one for the shared default formatter, so
 * getFormatterReference never returns null.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public final class HandlerReference
{
  HandlerReference(FormattedTraceManager formattedTraceManager, Handler handler, FormatterReference formatterReference, TraceLevel traceLevel)
  {
    if (formatterReference == null)
    {
      formatterReference = new FormatterReference(null, DefaultFormatter.getInstance());
    }
    this.formattedTraceManager = formattedTraceManager;
    this.handler = handler;
    this.formatterReference = formatterReference;
    this.traceLevel = traceLevel;
  }

  public void log(long timeMillis, TraceLevel traceLevel, Trace trace, Object requestor, String message,
                  Object[] arguments, Throwable t, FormatterReference defaultFormatterReference)
  {
    // The caller's default formatter reference is passed on; the handler can still reach this
    // reference's own formatter through the first argument.
    handler.log(this, timeMillis, traceLevel, trace, requestor, message, arguments, t, defaultFormatterReference);
  }

  public FormatterReference getFormatterReference()
  {
    return formatterReference;
  }

  public TraceLevel getTraceLevel()
  {
    return traceLevel;
  }

  public String toString()
  {
    String s = "" + handler;
    if (traceLevel != null)
    {
      s = s + "@" + traceLevel;
    }
    return s;
  }

  /**
   * A null event level counts as SYSTEM. The reference's own threshold overrides the handler's.
   * With neither set, every level passes; otherwise an event passes when its severity is at most
   * the threshold's. Example: threshold severity 4 lets severity 2 through and blocks 6.
   */
  public boolean isTraceLevelEnabled(TraceLevel traceLevel)
  {
    if (traceLevel == null)
    {
      traceLevel = TraceLevel.SYSTEM;
    }
    TraceLevel mine = this.traceLevel;
    TraceLevel handlerLevel = handler.getTraceLevel();
    if (mine != null)
    {
      handlerLevel = mine;
    }
    return handlerLevel == null || traceLevel.severity <= handlerLevel.severity;
  }

  private final FormattedTraceManager formattedTraceManager;
  private final Handler handler;
  private final FormatterReference formatterReference;
  private final TraceLevel traceLevel;
}
