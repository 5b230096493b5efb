package com.sydalia.javaperf.util.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A CommandHandle provides a handle to a running Command process.
 *
 */
public class CommandHandle {
    /**
     * The three pump threads start before the process monitor thread, so output draining begins as
     * soon as the process is launched.
     */
    CommandHandle(Command command, Process process, CommandContext commandContext)
        throws IOException {
        this.process=process;
        this.commandContext=commandContext;
        
        // The process's stdout is copied into the context's out stream, and its stderr into the
        // err stream below.
        outHandlerThread=new StreamHandlerThread(process.getInputStream(),
                                                 commandContext.getOut(),
                                                 "out");
        outHandlerThread.start();
        
        errHandlerThread=new StreamHandlerThread(process.getErrorStream(),
                                                 commandContext.getErr(),
                                                 "err");
        errHandlerThread.start();
        
        // This pump reads the context's input and writes it to the process's stdin.
        inHandlerThread=new StreamHandlerThread(commandContext.getIn(),
                                                process.getOutputStream(),
                                                "in");
        inHandlerThread.start();
        
        processThread=new ProcessThread(process);
        processThread.start();
    }
    
    /**
     * Get the process handle for detail control of the process.
     *
     * @return the process handle for the conversant.
     *
     * @see Process
     */
    public Process getProcess() {
        return process;
    }

    /**
     * Get the command context that the command is running under.
     *
     * @return the CommandContext for the conversant.
     *
     * @see CommandContext
     */
    public CommandContext getCommandContext() {
        return commandContext;
    }

    /**
     * Stop the command process and synchronously wait for it to exit.
     */
    public void stop() {
        // destroy only requests termination; waitForExit then blocks until the monitor thread has
        // drained and closed the streams.
        process.destroy();
        waitForExit();
    }

    /**
     * Synchronously wait until the command process exits.
     */
    public void waitForExit() {
        // An interrupt returns early without any exit guarantee and leaves the thread's interrupt
        // flag cleared.
        try {
            processThread.waitForExit();
        } catch(InterruptedException cause) {
            // Thread interrupted, do nothing
        }
    }

    /**
     * Detach from the command process; currently does nothing.
     */
    public void detach() {
    }

    ////////////////////////
    // ProcessThread
    //
    // The ProcessThread shepherd's the associated Process through to its
    // conclusion, responsible for signaling the exitLock when the process is
    // done.
    
    private class ProcessThread extends Thread {
        ProcessThread(Process process) {
            // Daemon threads so a process that never exits does not keep the JVM alive.
            setDaemon(true);
            
            this.process=process;
        }

        public void run() {
            try {
                process.waitFor();
            } catch(InterruptedException cause) {
                // The same shutdown runs on interrupt, on an unexpected throwable and after a
                // normal exit: drain out and err, close the input pump, then signal exited.
                try {
                    outHandlerThread.waitForDone();
                    outHandlerThread.close();
                } catch(Throwable ignored) {}

                try {
                    errHandlerThread.waitForDone();
                    errHandlerThread.close();
                } catch(Throwable ignored) {}

                try {
                    inHandlerThread.close();
                } catch(Throwable ignored) {}

                // exited is set while holding exitLock, so a waiter in waitForExit that checks
                // under the lock never misses the notify.
                synchronized(exitLock) {
                    exited=true;
                    exitLock.notifyAll();
                }

                return;
            } catch(Throwable e) {
                try {
                    outHandlerThread.waitForDone();
                    outHandlerThread.close();
                } catch(Throwable ignored) {}

                try {
                    errHandlerThread.waitForDone();
                    errHandlerThread.close();
                } catch(Throwable ignored) {}

                try {
                    inHandlerThread.close();
                } catch(Throwable ignored) {}
                
                synchronized(exitLock) {
                    exited=true;
                    exitLock.notifyAll();
                }

                throw e;
            }

            try {
                // The output pumps are waited on before exit is signalled, so callers of
                // waitForExit see every byte the process wrote.
                outHandlerThread.waitForDone();
                outHandlerThread.close();
            } catch(Throwable ignored) {}

            try {
                errHandlerThread.waitForDone();
                errHandlerThread.close();
            } catch(Throwable ignored) {}

            try {
                // The input pump is closed without waiting because its source may never reach end
                // of stream.
                inHandlerThread.close();
            } catch(Throwable ignored) {}
               
            synchronized(exitLock) {
                exited=true;
                exitLock.notifyAll();
            }
        }
        
        public void waitForExit() throws InterruptedException {
            // Fast path outside the lock; the loop below rechecks under exitLock to guard against
            // spurious wakeups.
            if (exited)
                return;

            synchronized(exitLock) {
                while(!exited)
                    exitLock.wait();
            }
        }
        private Process process;
    }

    ////////////////////////
    // StreamHandlerThread
    //
    // The StreamHandlerThread is used to pump input and output streams from the
    // Process instance and provide exit signal guards such that should the
    // Process hang in a potential blocking read, we can signal completion of
    // the thread when we're aware the process has completed.
    
    private class StreamHandlerThread extends Thread {
        StreamHandlerThread(InputStream in, OutputStream out, String name) {
            super(name);

            setDaemon(true);
            
            this.in=in;
            this.out=out;
        }

        public void run() {
            // Copies at most 256 bytes per read once bytes are available.
            byte[] buffer=new byte[256];
            try {
                // Also stops once exited is set, but a thread blocked in read only returns when
                // its input is closed or reaches end of stream.
                while(!exited) {
                    int available=in.available();

                    if (available<=0) {
                        // With nothing available a single-byte read blocks, so the thread waits
                        // instead of spinning; -1 means end of stream.
                        int b=in.read();

                        if (b<0)
                            break;

                        out.write(b);
                        out.flush();
                    }

                    available=in.available();

                    available=Math.min(available, buffer.length);
                    
                    // Nothing more is buffered, so the loop goes back and blocks in the
                    // single-byte read again.
                    if (available <= 0) {
                        continue;
                    }

                    int n=in.read(buffer, 0, available);
                    
                    if (n<=0) {
                        break;
                    }
                    
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch(Throwable unexpected) {
            }
            
            // done is signalled before out is closed, so waitForDone can return while the close is
            // still pending.
            synchronized(this) {
                done=true;
                notifyAll();
            }

            try {
                out.close();
            } catch(Throwable ignored) {}
        }

        public void waitForDone() throws InterruptedException {
            if (done)
                return;

            synchronized(this) {
                while(!done) {
                    wait();
                }
            }
        }

        public void close() throws IOException {
            // Closes this pump's source stream, which makes a blocked read fail and the loop end.
            in.close();
        }
        
        private InputStream in;
        private OutputStream out;
        private boolean done;
    }

    /**
     * Process associated with the command.
     */
    private Process process;

    /**
     * ProcessThread used to monitor the associated command process.
     */
    private ProcessThread processThread;
    
    /**
     * StreamHandlerThreads providing output and error stremas and
     * providing input to the command.
     */
    private StreamHandlerThread outHandlerThread,
                                errHandlerThread,
                                inHandlerThread;

    /**
     * Command context in which the command was scheduled.
     */
    private CommandContext commandContext;
    
    /**
     * Flag indicating if the command has exited.
     */
    private boolean exited;

    // Synchronization helpers
    private Object exitLock=new Object() {};
}
