package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.trace.plugin.xml.HandlerConfig;
import com.sydalia.javaperf.util.UnsafeList;

import java.util.List;

/**
 * A composite handler for multiple Handler objects.
 */
public class CompositeHandler extends Handler
{

  private UnsafeList handlerReferences = new UnsafeList();

  protected CompositeHandler(String name)
  {
    super(name);
  }


  /**
   * Property accessor.
   *
   * @return A collection of all HandlerReference objects associated with this
   *         handler.
   */
  public List getHandlerReferences()
  {
    return handlerReferences;
  }

  /**
   * Add handler to the list of handlers associated with this handler.
   *
   * @param handlerReference
   *          A handler reference object that wraps a Handler object which
   *          should be added to this Handler object's list of child Handler
   *          objects.
   */
  public void addHandlerReference(HandlerReference handlerReference)
  {
    synchronized(handlerReferences)
    {
      int index;

      // A reference that is already present is ignored.
      if ((index = handlerReferences.indexOf(handlerReference)) >= 0)
      {
        return;
      }
      int size;
      //Reuse an empty slot, or append at the end.
      if ((index = handlerReferences.indexOfNULL()) <  0)
      {
        // With no free slot, the list grows by exactly one element.
        index = (size = handlerReferences.size);
        handlerReferences.ensureCapacity(size + 1);
        handlerReferences.size = size + 1;
      }
      // A null slot left by removeHandler is reused before the list grows.
      handlerReferences.elements[index] = handlerReference;
    }
  }

  /**
   * Remove a Handler from the list of handlers associated with this handler.
   *
   * @param handlerReference
   *          A handler reference object that wraps a Handler object which
   *          should be removed from this Handler object's list of child Handler
   *          objects.
   */
  public void removeHandler(HandlerReference handlerReference)
  {
    synchronized(handlerReferences)
    {
      int index = handlerReferences.indexOf(handlerReference);
      if (index < 0) return;

      // Removing the last entry shrinks the size. Inner entries are set to null instead, so the
      // other indices stay stable and the slot can be reused by addHandlerReference.
      if (index == handlerReferences.size - 1)
      {
        handlerReferences.size =
        handlerReferences.size - 1;
      }
      else
      {
        handlerReferences.elements[index] = null;
      }
    }
  }

  public void removeAllHandlerReferences()
  {
    // This runs without the lock, and the old references stay in the array beyond size.
    handlerReferences.size = 0;
  }

  protected void configurationChanged(
    TraceConfiguration traceConfiguration, HandlerConfig handlerConfig
  )
  {
    super.configurationChanged(traceConfiguration, handlerConfig);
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
    //Guard against recursive logging on this thread.
    //
    if (logging.get() != null)
    {
      return;
    }
    // The flag is reset in finally, so a failing child cannot leave this handler muted.
    logging.set(Boolean.TRUE);
    try
    {
      // The size and array are read once without locking; clamping to the array length keeps
      // indexing within bounds.
      int size = handlerReferences.size;
      Object[] elements = handlerReferences.elements;
      if (elements == null)
      {
        return;
      }
      size = Math.min(size, elements.length);

      //Forward the event to every child handler.
      //
      for(int i = 0; i < size; i++)
      {
        HandlerReference handlerReference0 =
        (HandlerReference)elements[i];
        // Null slots are removed entries and are skipped.
        if (handlerReference0 != null)
        {
          try
          {
            handlerReference0.log(
            time,
            traceLevel,
            trace,
            requestor,
            message,
            parameters,
            cause,
            formatterReference
            );
          }
          catch (Throwable ignored)
          {
            // A child that throws does not stop delivery to the remaining children.
            TraceTrace.ignored(this, ignored);
          }
        }
      }
    }
    finally
    {
      logging.remove();
    }
  }

  private final ThreadLocal logging = new ThreadLocal();
}
