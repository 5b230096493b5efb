/*
 * Shuts down the JVM that receives the request. It drains the request, logs a timestamped line to
 * standard output, writes "shutdown" back to the caller, flushes the standard streams and exits
 * with status 0. Any Throwable along the way ends the process with status -1 instead, so the JVM
 * exits in either case.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.PrintStream;

/**
 * ServerClass for shutting down server
 * 
 */
public class ShutJVM implements ServerClassInterface
{
  /**
   * Service identification
   */
  public static final String SERVICE_ID = "in-shutdown-listener";

  @Override
  public void serverClassFunction(ServerClassDataInterface myData)
  {
    try
    {
      EnhancedInputStream ein = new EnhancedInputStream(myData.getInputStream()); 
      // The request carries no data used here and is read to its end only to consume it.
      ein.copyToNull();
      System.out.println((new EnhancedTime()).getTimeForTextMessage() + " Shutting JVM");
      PrintStream out = new EnhancedOutputStream(myData.getOutputStream()).getUtf8PrintStream();
      out.print("shutdown");
      System.out.flush();
      System.err.flush();
      finalize();
      System.exit(0);
    }
    catch (Throwable e)
    {
      // A nonzero status reports the failed path to whatever launched the process.
      System.exit(-1);
    }
  }
}
