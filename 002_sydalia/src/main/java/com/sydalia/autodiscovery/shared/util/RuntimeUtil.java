package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.util.logger.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class will get a process running on the system
 * and get it's return data.
 *
 */
public class RuntimeUtil {

    /**
     * 300000 milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 5 * 60 * 1000; // 5 minutes

    /**
     * Execute command - returns String response if waitForOutput.
     *
     * @param command the command to execute
     * @param waitForOutput wheter to wait for output or not
     * @return the process Output if waitForOutput else an empty string.
     * @throws Exception when unable to run the process.
     */
    public static String runCommand(String command, boolean waitForOutput) throws Exception {
        return runCommand(command, null, waitForOutput);
    }

    /**
     * Execute command - returns String response if waitForOutput.
     *
     * @param command String to run
     * @param inputStream InputStream to the process
     * @param waitForOutput Boolean if the call is being made synchronously and require process results
     * @return String with the results if waitForOutput is true otherwise an empty string.
     * @throws Exception when unable to run the process.
     */
    public static String runCommand(String command, InputStream inputStream, boolean waitForOutput) throws Exception {

        String rc      = null;
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        OutputStream outputStream = new ByteArrayOutputStream();
        try {
        // exec splits the command on whitespace, so quoted arguments are not kept together.
        process = runtime.exec(command);

        if (inputStream != null) {
            sendInputStream(process, inputStream);
        }

        if (waitForOutput) {
            // Output is read before destroy, so a process still running after the timeout is
            // killed with whatever output has arrived.
            readProcessOutput(command, process, outputStream);
        }

        rc = outputStream.toString();
        } finally {
            if (process != null && waitForOutput) {
                // Only destroyed when waiting for output, so without waitForOutput the process
                // is left to finish on its own.
                process.destroy();
            }
        }

        return rc;
    } // runCommand

    /**
     * Send input to the process.
     *
     * @param process The process that was spawned
     * @param inputStream The data to send to the process
     * @throws IOException if unable to send the data to the process.
     */
    private static void sendInputStream(Process process, InputStream inputStream) throws IOException {
        int dataRead;
        OutputStream outputStream = null;

        try {
            outputStream = process.getOutputStream();
            dataRead = inputStream.read();

            while (dataRead != -1) {
                outputStream.write(dataRead);
                dataRead = inputStream.read();
            }
            outputStream.flush();
        } finally {
            inputStream.close();
            if (outputStream != null) {
                outputStream.close();
            }
        }

    }

    /**
     * Read the standard output of the command into the given OutputStream, waiting
     * at most DEFAULT_TIMEOUT for it.
     *
     * @param command the command that was run, used in error messages
     * @param process the process running the command
     * @param resultOutputStream The stream to write the result to
     * @throws Exception if interrupted while waiting for the output
     */
    private static void readProcessOutput(String command, Process process, OutputStream resultOutputStream) throws Exception {
        // The error reader drains stderr into its own stream, so stderr is kept out of the
        // result while the process is never blocked on a full error pipe.
        InputStreamToStringThread errorGobbler  = new InputStreamToStringThread(process.getErrorStream(), new ByteArrayOutputStream());
        InputStreamToStringThread outputGobbler = new InputStreamToStringThread(process.getInputStream(), resultOutputStream);

        // Kick off the output reader
        errorGobbler.start();
        outputGobbler.start();

        try {
            // join returns after the timeout even if the process is still writing.
            outputGobbler.join(DEFAULT_TIMEOUT);
        } catch (InterruptedException ie) {
            throw new Exception(new StringBuffer().append("Unable to run command:").append(command).toString(), ie);
        } finally {
            ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
                                      new StringBuffer().append("Read the following output from the output stream: ").
                                      append(outputGobbler.getOutput()).
                                      append("\nRead the following error stream from the process").
                                      append(errorGobbler.getOutput()).toString(), null);
        }
    } // readProcessOutput
}
