package com.sydalia.javaperf.i3installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads an input stream line by line on a daemon thread and writes each line,
 * prefixed with a header, to the log or to standard output.
 */
class StreamGobbler extends Thread {
    InputStream is = null;
    String message = null;
    boolean loggerEnabled = false;

    /** 
     * @param inputStream
     */
    public StreamGobbler(InputStream inputStream, String messageHeader, boolean useLogger) {
        is = inputStream;
        message = messageHeader;
        loggerEnabled = useLogger;
        // A daemon thread does not keep the JVM alive, so output still unread when the program
        // exits may be lost.
        setDaemon( true );
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            // Reads until end of stream, so the thread ends when the process that writes the
            // stream closes it.
            while ((line = br.readLine()) != null) {
                if (loggerEnabled) {
	            	Log.log( message + " " + line, "Debug" );
	            } else {
	            	System.out.println( message + " " + line );            
	            }
            }
        }
        catch (IOException ioe) {
        	if (loggerEnabled) {
            	Log.log("Reader thread " + message + " terminating with error: " + ioe.getMessage(), "Fatal");
            } else {
            	System.out.println("Reader thread " + message + " terminating with error: " + ioe.getMessage());
            }

        }
    }
}
