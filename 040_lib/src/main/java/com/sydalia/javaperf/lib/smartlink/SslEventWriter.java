/*
 * Sends each smartlink message as a row queued through SslUtil under the data-smartlink name
 * instead of writing it to a stream, and flush does nothing.
 */
package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.SslUtil;

/**
 * Writes smartlink messages to the SSL stream instead of to a file.
 */
public class SslEventWriter extends EventWriter {

   private Trace trace = Trace.getInstance(SslEventWriter.class);

   public void println(String message) {
        // Any Throwable from the send is logged and swallowed, so a failed row never reaches the
        // caller.
        try{
            SslUtil.addRowForNextSend("data-smartlink", "9.5", message);
        } catch (Throwable t){
            trace.log(TraceLevel.ERROR, "An error occured while attempting to print to the writer", t);
        }
    }

 	public void flush() {
	}
 }
