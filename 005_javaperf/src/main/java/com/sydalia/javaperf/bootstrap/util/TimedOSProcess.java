/*
 * Runs an operating-system command on a worker thread, collects its output lines into a shared
 * result object, and waits at most two minutes for it. The worker polls the child, draining
 * whatever output is ready and sleeping 100 ms between checks until the child exits. The caller
 * interrupts the worker and destroys the child if the limit passes. Failures are printed and
 * recorded as a "+FAILURE:" line in the error text, with success set false.
 */
package com.sydalia.javaperf.bootstrap.util;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class TimedOSProcess {

    private static final BootstrapTrace trace = BootstrapTrace.getInstance(TimedOSProcess.classTimedOSProcess == null ? TimedOSProcess.classTimedOSProcess = loadClass("com.sydalia.javaperf.bootstrap.util.TimedOSProcess") : TimedOSProcess.classTimedOSProcess);

    /**
     * Read once when the class loads; "true" in any case echoes the collected output after each
     * run.
     */
    private static final boolean printProcResult = "true".equalsIgnoreCase(
            BootstrapProperties.getInstance().getProperty("indepth.j2ee.printOSProcessResult"));

    static Class classTimedOSProcess;

    /**
     * Returns the result even on timeout; success stays false until the worker records completion,
     * and the worker may keep appending to the result after return.
     */
    public static ProcResult runProcInTimeLimit(String executionString, String homeDirectory) {
        ProcResult procResult = new ProcResult();

        Executer executer = new Executer(procResult, executionString, homeDirectory);
        Thread execThread = new Thread(executer);
        execThread.start();

        try {
            // wait for the execution thread to finish
            execThread.join(2 * 60 * 1000); //2 minutes timelimit
            // The child is reachable here only through the worker's volatile field, and that field
            // is null if exec had not yet returned.
            if (execThread.isAlive()) {
                // Interrupting stops the watcher thread's sleep; the child process is destroyed
                // as well.
                execThread.interrupt();
                Process process = executer.process;
                if (process != null) {
                    process.destroy();
                }
            }

            if (printProcResult) {
                System.out.println("STDOUT: " + procResult.getStdout());
                System.out.println("STDERR: " + procResult.getStderr());
            }
        } catch (InterruptedException e) {
            // Reached when the calling thread is interrupted during the join; the run is then
            // recorded as a failure.
            trace.log(BootstrapTraceLevel.ERROR, "Error occured while trying to Execute - " + executionString);
            System.out.println("interrupted 1:" + Thread.interrupted());
            System.out.println("interrupted 2:" + Thread.interrupted());
            procResult.displayFailure("Error occured while trying to Execute - " + executionString, e);
        }
        return procResult;
    }

    static Class loadClass(String className){ try{ try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError().initCause(e);
    }}catch(Throwable t){throw rethrow(t);}}
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{throw (T)thrown;}

    /**
     * StringBuffer makes each append from the worker and each read from the caller synchronized,
     * and every line is stored with a trailing "\n".
     */
    public static class ProcResult {
        private boolean success;
        private StringBuffer stderr;
        private StringBuffer stdout;

        public ProcResult() {
            stderr = new StringBuffer();
            stdout = new StringBuffer();
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean Success_p) {
            success = Success_p;
        }

        public String getStdout() {
            return stdout.toString();
        }

        public void addStderrLine(String line) {
            stderr.append(line).append("\n");
        }

        public String getStderr() {
            return stderr.toString();
        }

        public void addStdoutLine(String line) {
            stdout.append(line).append("\n");
        }

        /**
         * Prints the stack trace and message to standard output, appends "+FAILURE:<error>
         * REASON:<ex>" to the error text, with REASON:null when there is no exception, and sets
         * success false.
         */
        public void displayFailure(String error, Throwable ex) {
            if (ex != null) {
                ex.printStackTrace(System.out);
            }
            System.out.println(error);
            addStderrLine("+FAILURE:" + error + " REASON:" + String.valueOf(ex));
            setSuccess(false);
        }
    }


    /**
     * Owns the child process for one run; its process field is written once exec returns and is
     * read by the waiting thread.
     */
    private static class Executer implements Runnable {
        private ProcResult procResult;
        private String homeDirectory;
        private String executionString;
        private volatile Process process;

        Executer(ProcResult procResult_p, String executionString_p, String homeDirectory_p) {
            procResult = procResult_p;
            executionString = executionString_p;
            homeDirectory = homeDirectory_p;
        }

        public void run() {
            Process proc = null;
            BufferedReader stdout = null;
            BufferedReader stderr = null;
            trace.log(BootstrapTraceLevel.VERBOSE, "pre runnning the comand " + executionString);
            System.out.println(executionString);
            try {
                // Runtime.exec splits the command at whitespace, inherits this process's
                // environment because the environment argument is null, and uses homeDirectory as
                // the working directory.
                proc = Runtime.getRuntime().exec(executionString, null, new File(homeDirectory));
                process = proc;
                stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                stderr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

                do {
                    try {
                        emptySTDStreams(stdout, stderr);
                        // exitValue throws IllegalThreadStateException while the child runs, which
                        // drives the 100 ms poll; an interrupt during that sleep escapes to the
                        // outer catch and is recorded as a failure.
                        proc.exitValue();
                    } catch (IllegalThreadStateException e) {
                        //process still running
                        Thread.sleep(100);
                        continue;
                    } catch (Exception e) {
                        trace.log(BootstrapTraceLevel.ERROR, "Error occured while trying to Execute - " + executionString);
                        System.out.println("interrupted 1:" + Thread.interrupted());
                        System.out.println("interrupted 2:" + Thread.interrupted());
                        procResult.displayFailure("Error occured while trying to Execute - " + executionString, e);
                        return;
                    }
                    // Drains once more after exit to pick up output written just before the child
                    // ended.
                    emptySTDStreams(stdout, stderr);
                    //if we're here, then process has finished
                    procResult.setSuccess(true);
                    proc.destroy();
                    System.out.println("Finish execute " + executionString);
                    return;
                } while (true);
            } catch (Exception e) {
                procResult.displayFailure("03e - exception during apladmin execution" + e.toString(), e);
            } finally {
                // The readers are closed on every path, including failures and the early returns.
                if (stdout != null) {
                    try {
                        stdout.close();
                    } catch (IOException ioex) {
                    }
                }
                if (stderr != null) {
                    try {
                        stderr.close();
                    } catch (IOException ioex) {
                    }
                }
            }
        }

        /**
         * Reads only what each stream has ready, so neither stream is read to its end while the
         * other may fill its pipe and stall the child.
         */
        private void emptySTDStreams(BufferedReader stdout, BufferedReader stderr) throws java.io.IOException {
            String line = null;
            while (stdout.ready() && (line = stdout.readLine()) != null) {
                procResult.addStdoutLine(line);
            }

            while (stderr.ready() && (line = stderr.readLine()) != null) {
                procResult.addStderrLine(line);
            }
        }

    }
}
