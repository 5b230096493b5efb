package com.sydalia.javaperf.trace;

import com.sydalia.javaperf.util.NullWriter;

import java.io.PrintWriter;

/**
 * A <code>PrintWriter</code> that splits the text written to it into lines and logs each line with a
 * {@link Trace Trace} object at a fixed level.
 */
public final class TraceWriter extends PrintWriter {

    /**
     * Create a new <code>TraceWriter</code> to which log messages may be written.  All messages written to this writer
     * will be logged with the specified level.
     * @param trace the {@link Trace Trace} object that will be used to log messages written to this writer.
     * @param traceLevel the level to which messages should be logged.
     */
    public TraceWriter(Trace trace, TraceLevel traceLevel) {
        super(new NullWriter(), false);
        this.trace = trace;
        this.traceLevel = traceLevel;
    }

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

    public void write(int c)
    {
        synchronized (lock) {
            ensureAvailable(1);
            buffer[count] = (char)c;
            count++;
        }
    }

    public void write(char[] chars) {
        synchronized (lock) {
            try {
                if (chars == null) return;
                final int length = chars.length;
                if (length == 0) return;
                ensureAvailable(length);
                System.arraycopy(chars, 0, buffer, count, length);
                count += length;
                log();
            } catch(Throwable ignored) {};
        }
    }

    public void write(char[] chars, int offset, int length) {
        synchronized (lock) {
            try {
                if (chars == null) return;
                length = Math.min(chars.length-offset, length);
                if (length <= 0) return;
                ensureAvailable(length);
                System.arraycopy(chars, offset, buffer, count, length);
                count += length;
                log();
            } catch(Throwable ignored) {};
        }
    }

    public void write(String chars) {
        synchronized (lock) {
            try {
                if (chars == null) return;
                final int length = chars.length();
                if (length == 0) return;
                ensureAvailable(length);
                chars.getChars(0, length, buffer, count);
                count += length;
                log();
            } catch(Throwable ignored) {};
        }
    }

    public void write(String chars, int offset, int length) {
        synchronized (lock) {
            try {
                if (chars == null) return;
                length = Math.min(chars.length() - offset, length);
                if (length <= 0) return;
                ensureAvailable(length);
                chars.getChars(offset, (offset+length), buffer, count);
                count += length;
                log();
            } catch(Throwable ignored) {};
        }
    }

    public void flush() {
        synchronized (lock) {
            log();
        }
    }

    public void close() {
    }

    /**
     * Ensure the given number of characters are available for writing to the internal buffer.  If the given number exceeds
     * the currently allocated buffer size, the buffer will be expanded.
     * @param n the number of characters required.
     */
    private void ensureAvailable(int n) {
        int capacity = buffer != null ? buffer.length : 0;
        int ncount = count + n;
        if (ncount < capacity) return;
        int ncapacity = 2 * capacity + 1;
        while (ncount >= ncapacity) { ncapacity = 2 * ncapacity + 1; }
        char[] nbuffer = new char[ncapacity];
        if (capacity > 0) System.arraycopy(buffer, 0, nbuffer, 0, capacity);
        buffer = nbuffer;
    }

    /**
     * Log the current buffer contents with the current trace level.  The buffer will be split into individual messages
     * on either carriage return or line feed delimiters which will be logged with the Trace instance.
     */
    private void log() {
        while (end < count) {
            int endOfLine = -1;

            final char current = buffer[end++];
            if (current == '\r') {
                last = '\r';
                endOfLine = end-1;
                if (end < count && buffer[end] == '\n') {
                    last = '\u0000';
                    end++;
                }
            } else if (current == '\n' && last == '\r') {
                last = '\u0000';
                start++;
            } else if (current == '\n') {
                last = '\u0000';
                endOfLine = end - 1;
            } else {
                last = current;
            }
            if (endOfLine >= start) {
                trace.log(traceLevel, new String(buffer, start, endOfLine-start));
                start=end;
            }
        }

        if (start > 0) {
            System.arraycopy(buffer, start, buffer, 0, count-start);
            count -= start;
            end -= start;
            start = 0;
        }
    }

    /** The Trace for this writer. **/
    private final Trace trace;

    /** The trace level for this writer. **/
    private final TraceLevel traceLevel;

    /** A buffer for storing data not yet logged. **/
    private char[] buffer;

    /** The number of characters in the buffer. **/
    private int count;

    /** The position in the buffer at which the current, not yet logged line begins. **/
    private int start;

    /** The position of the next character in the buffer to be scanned for line delimiters. **/
    private int end;

    /** The last character seen. **/
    private char last;
}
