/*
 * Logs each line a child process writes to standard error, prefixed with the tag and the stream
 * name. When lists were supplied, each line also passes through filterOut or filterErr, and any
 * non-null result is appended, so a subclass can keep lines out of a list by returning null. The
 * environment lookup in Command overrides out to parse NAME=VALUE lines instead.
 */
package com.sydalia.javaperf.util.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Provide a log CommandContext, which logs output and error streams
 * and optionally collects the filtered lines into lists.
 */
public class LogCommandContext extends AbstractLineOrientedCommandContext {
    /**
     * With no lists given, lines are only printed and nothing is collected.
     */
    public LogCommandContext(String tag, InputStream in) {
        super(in);
        
        this.tag=tag;
    }

    public LogCommandContext(String tag, InputStream in, List out,
                             List err) {
        super(in);
        
        this.tag=tag;
        this.out=out;
        this.err=err;
    }

    protected void err(byte[] bytes, int offset, int length, int endOfLineLength)
        throws    IOException {

        System.err.print("<"+tag+"> <err> ");

        // Drops the line terminator: for "abcd\r\n", length 6 and endOfLineLength 2 give 4 bytes
        // written.
        System.err.write(bytes, offset, length-endOfLineLength);
        System.err.println();

        if (err!=null) {
            /* Put into a list */
            String filtered=filterErr(new String(bytes, offset, length-endOfLineLength));
            if (filtered != null)
                err.add(filtered);
        }
    }

    /**
     * Returning null leaves the line out of the err list, though it has already been printed.
     */
    protected String filterErr(String err) {
        return err;
    }

    protected void out(byte[] bytes, int offset, int length, int endOfLineLength)
        throws    IOException {

        System.err.print("<"+tag+"> <out> ");

        System.err.write(bytes, offset, length-endOfLineLength);
        System.err.println();

        if (out!=null) {
            /* Put into list */
            String filtered=filterOut(new String(bytes, offset, length-endOfLineLength));
            if (filtered!=null)
               out.add(filtered);
        }
    }

    protected String filterOut(String out) {
        return out;
    }

    private String tag;
    private List out;
    private List err;
}
