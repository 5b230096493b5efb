package com.sydalia.javaperf.trace;

import com.sydalia.javaperf.util.NullStream;

import java.io.PrintStream;

public final class TraceStream extends PrintStream {

    /**
     * Create a new <code>TraceStream</code> to which log messages may be written.  All messages written to this stream will
     * be logged with the specified level.
     * @param trace the {@link Trace Trace} object that will be used to log messages written to this stream.
     * @param traceLevel the {@link TraceLevel TraceLevel} that will be used to log messages written to this stream.
     */
    public TraceStream(Trace trace, TraceLevel traceLevel) {
        // Output goes to the internal buffer and Trace; the underlying stream only serves as the
        // lock object.
        super(new NullStream(), false);
        this.trace = trace;
        this.traceLevel = traceLevel;
    }

    /**
     * A bare CR ends the line, so println output is split the same way whichever line separator
     * the platform uses.
     */
    public void println() { write('\r'); flush(); }
    public void println(boolean value) { print(value); println(); }
    public void println(char value) { print(value); println(); }
    public void println(char[] value) { print(value); println(); }
    public void println(double value) { print(value); println(); }
    public void println(float value) { print(value); println(); }
    public void println(int value) { print(value); println(); }
    public void println(long value) { print(value); println(); }
    public void println(Object value) { print(value); println(); }
    public void println(String value) { print(value); println(); }

    /**
     * A single byte is only buffered; lines it completes are logged on the next flush or array
     * write.
     */
    public void write(int b) {
        synchronized (out) {
            try {
                ensureAvailable(1);
                buffer[count] = (byte)b;
                count++;
            } catch(Throwable ignored) { };
        }
    }

    public void write(byte[] bytes) {
        synchronized (out) {
            try {
                if (bytes == null) return;
                final int length = bytes.length;
                if (length == 0) return;
                ensureAvailable(length);
                System.arraycopy(bytes, 0, buffer, count, length);
                count += length;
                log();
            } catch (Throwable ignored) { };
        }
    }

    public void write(byte[] bytes, int offset, int length) {
        synchronized (out) {
            try {
                if (bytes == null) return;
                // Length is clipped to what the array holds past offset; a negative offset is not
                // checked and reaches the catch below.
                length = Math.min(bytes.length-offset, length);
                if (length <= 0) return;
                ensureAvailable(length);
                System.arraycopy(bytes, offset, buffer, count, length);
                count += length;
                log();
            } catch (Throwable ignored) { };
        }
    }

    public void flush() {
        synchronized (out) {
            log();
        }
    }

    public void close() {
    }

    /**
     * Ensure the given number of bytes are available for writing to the internal buffer.  If the given number exceeds the
     * currently allocated buffer size, the buffer will be expanded.
     * @param n the number of bytes required.
     */
    private void ensureAvailable(int n) {
        int capacity = buffer != null ? buffer.length : 0;
        int ncount = count + n;
        // The buffer is grown while count + n equals capacity, so at least one slot always stays
        // free after a write.
        if (ncount < capacity) return;
        int ncapacity = 2 * capacity + 1;
        // Each doubling adds one so that a zero capacity still grows; for example 0 bytes plus a 5
        // byte write goes 1, 3, then 7, which holds 5 with room to spare.
        while (ncount >= ncapacity) { ncapacity = 2 * ncapacity + 1; }
        byte[] nbuffer = new byte[ncapacity];
        if (capacity > 0) System.arraycopy(buffer, 0, nbuffer, 0, capacity);
        buffer = nbuffer;
    }

    /**
     * Log the current buffer contents with the current trace level.  The buffer will be split into individual messages
     * on either carriage return or line feed delimiters which will be logged with the Trace instance.
     */
    private void log() {
        try {
            while (end < count) {
                int endOfLine = -1;

                // A CR ends a line at once; if the matching LF is already buffered it is swallowed
                // here, otherwise the LF branch below handles it on a later pass.
                final byte current = buffer[end++];
                if (current == '\r') {
                    last = '\r';
                    endOfLine = end-1;
                    if (end < count && buffer[end] == '\n') {
                        last = '\000';
                        end++;
                    }
                } else if (current == '\n' && last == '\r') {
                    last = '\000';
                    // An LF that follows a CR seen in an earlier pass belongs to the line already
                    // logged, so it is skipped by moving start past it.
                    start++;
                } else if (current == '\n') {
                    last = '\000';
                    endOfLine = end - 1;
                } else {
                    last = current;
                }
                // endOfLine stays -1 for ordinary bytes, so only a delimiter can log; an empty
                // line between two delimiters logs an empty string.
                if (endOfLine >= start) {
                    trace.log(traceLevel, new String(buffer, start, endOfLine-start));
                    start=end;
                }
            }

            // Logged bytes are shifted to the front so the buffer only holds the unfinished line
            // and does not grow without bound.
            if (start > 0) {
                System.arraycopy(buffer, start, buffer, 0, count-start);
                count -= start;
                end -= start;
                start = 0;
            }
        } catch (Throwable ignored) {
            try {
                final String msgPrefix = new StringBuffer().append("PSJE[ERROR][").
                append(java.lang.Thread.currentThread().getName()).
                append("] ").
                toString();
                System.err.println(msgPrefix+"TraceStream: unexpected exception "+ignored+" in writing to log file.");
                System.err.println(msgPrefix+"TraceStream: buffer contents: " + new String(buffer, 0, buffer.length));
            } catch (Throwable ignored_again) { };
        }
    }

    /** The Trace for this stream. **/
    private final Trace trace;

    /** The trace level for this stream. **/
    private final TraceLevel traceLevel;

    /** A buffer for storing data not yet logged. **/
    private byte[] buffer;

    /** The number of bytes in the buffer. **/
    private int count;

    /** The position in the buffer at which the current, not yet logged line begins. **/
    private int start;

    /** The position of the next byte in the buffer to be scanned for line delimiters. **/
    private int end;

    /** The last byte seen. **/
    private byte last;
}
