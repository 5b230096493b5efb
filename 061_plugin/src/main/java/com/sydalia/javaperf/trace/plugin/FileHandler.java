package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.trace.plugin.xml.HandlerConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Logs trace to a file in the file system.
 **/
public class FileHandler extends Handler {

    public FileHandler(String name) {
        super(name);
    }

    protected void configurationChanged(TraceConfiguration configuration, HandlerConfig handlerConfig) {

        super.configurationChanged(configuration, handlerConfig);

    }

    /**
     * Open the file for writing
     **/
    private void open() {

        // Any previous streams are released before the file is opened again.
        close();

        // Nothing is opened until the trace configuration is initialized. An attempt made too
        // early sets reopen again, so the next entry logged retries the open.
        if (TraceConfiguration.getInstance().isInitialized() == false) {
            reopen = true;
            return;
        }


        FileHandle fileHandle = getFileHandle();
        if (fileHandle == null) {
            return;
        }

        try {
            // make directories
            FileHandle parent = fileHandle.getParentFileHandle();
            if (parent != null) {
                parent.mkdir();
            }

            TraceTrace.log("Logging output to " +
                           fileHandle.getAbsolutePath());

            // create output stream
            this.out = createOutputStream(fileHandle, overwrite == false);
            this.writer = new OutputStreamWriter(out);
            this.printer = new PrintWriter(writer,
                                           true // autoflush
                                           );

            // print header
            printHeader(printer);
        } catch (IOException ex) {
            TraceTrace.unexpected(this, ex);
            // On failure every field is reset to null, so log drops entries until the file is
            // reopened.
            close();
        }

    }

    /**
     * Retrieve the file handle that is to be opened when this log is opened
     **/
    protected FileHandle getFileHandle() {
        return (fileHandle);
    }

    /**
     * Create an output stream that is to receive the formatted
     * trace/logs.
     **/
    protected OutputStream createOutputStream(FileHandle fileHandle, boolean append) throws IOException {
        return (fileHandle.createOutputStream(append));
    }

    /**
     * Print any header data
     **/
    protected void printHeader(PrintWriter printer) {

        printer.
        println("==============================================================================");
        printer.print("Log started at: ");

        DateFormatter.format(System.currentTimeMillis(), printer);

        printer.println();
    }

    /**
     * Close this writer output stream
     **/
    private void close() {
        if (printer != null) {
            try {
                printer.close();
            }
            catch (Throwable ex) {
                TraceTrace.ignored(this, ex);
            }
        }
        printer = null;

        if (writer != null) {
            try {
                writer.close();
            }
            catch (Throwable ex) {
                TraceTrace.ignored(this, ex);
            }
        }
        writer = null;

        if (out != null) {
            try {
                out.close();
            }
            catch (Throwable ex) {
                TraceTrace.ignored(this, ex);
            }
        }
        out = null;
    }

    /**
     * if set to true, then the file will be overwritten,
     * otherwise it will be appended to.
     **/
    public void setOverwrite(TraceConfiguration configuration, boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Set the name of the file (path) that this file handler is to write to.
     **/
    public void setFile(TraceConfiguration configuration, String file) {

        if (file != null) {
            file = file.trim();
        }
        FileHandle newlyConfiguredFileHandle =
            new FileHandle(configuration.expand(file));

        // If the path has not changed, the file is not reopened, so an open file is not truncated
        // again when overwrite is set.
        if ( (this.fileHandle != null) &&
            (this.fileHandle.equals(newlyConfiguredFileHandle))) {
            return; // same as before
        }

        this.fileHandle = newlyConfiguredFileHandle;
        reopen = true;
    }

    /**
     * Log this trace/log entry
     * @param handlerReference the handler that will be used in logging
     * this entry
     * @param time time in milliseconds when the trace/log
     * entry was created
     * @param traceLevel The level of severity for this
     * trace/log entry
     * @param trace the trace/log point that prodcued
     * this entry
     * @param requestor the object that initiated the
     * state that caused this trace/log entry to be produced
     * @param message the message to be logged
     * @param parameters optional message parameters that
     * are used in formatting a message
     * @param cause a trowable that caused this entry to be
     * produced
     * @param formatterReference the formatter reference to format
     * this entry
     **/
    public void log(HandlerReference handlerReference, long time, TraceLevel traceLevel, Trace trace,
                    Object requestor, String message, Object[] parameters, Throwable cause,
                    FormatterReference formatterReference) {

        // fall back to the handler's formatter reference
        if (formatterReference == null) {
            formatterReference = (handlerReference != null) ?
                handlerReference.getFormatterReference() : null;

            if (formatterReference == null) {
                return; // no formatter
            }

        }

        // The lock makes only one thread perform a pending reopen. Writing happens outside the
        // lock, so concurrent writes rely on the formatter locking the printer.
        synchronized (this) {
            if (reopen) {
                reopen = false;
                // this will cause the printer to potentially be returned to null
                open();
            }
        }

        if (printer == null) {
            return;
        }

        TraceLevel effectiveTraceLevel = traceLevel;
        if (effectiveTraceLevel == null){
            effectiveTraceLevel = TraceLevel.SYSTEM;
        }

        TraceLevel thresholdLevel = this.level;

        TraceLevel handlerTraceLevel = null;
        if (handlerReference != null){
            handlerTraceLevel = handlerReference.getTraceLevel();
        }

        if (handlerTraceLevel != null){
            thresholdLevel = handlerTraceLevel;
        }

        // A larger severity number means less severe; if no threshold is set, every entry passes.
        if (thresholdLevel != null){
            if (effectiveTraceLevel.severity > thresholdLevel.severity){
                return;
            }
        }

        // format the message
        formatterReference.format(handlerReference, time, traceLevel, trace, requestor, message,
                                  parameters, cause, printer);
    }

    // when set to true, the logger will be reopened
    // on the next message logged
    private boolean reopen = true;

    // when set to true, the file will be reopened/overwritten
    private boolean overwrite = false;
    // the file/path to log to
    private FileHandle fileHandle;
    // output streams
    private OutputStream out;
    private OutputStreamWriter writer;
    private PrintWriter printer;
}
