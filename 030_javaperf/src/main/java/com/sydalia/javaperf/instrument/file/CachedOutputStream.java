/*
 * Holds written bytes in a fixed-size array and passes them to the wrapped stream only when the
 * array fills or when flush or close is called. While nothing has been flushed, copyBufferTo or
 * getBuffer can hand the held bytes elsewhere and then close this stream. hasFlushed tells which
 * of these cases applies.
 */
package com.sydalia.javaperf.instrument.file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CachedOutputStream extends FilterOutputStream {

    private final int    _size;
    private byte[]       _buffer;
    private int          _current;
    private boolean      _flushed;
    private int          _bytesWritten;

    public static final int DEFAULT_SIZE = 4 * 1024;

    public CachedOutputStream(OutputStream out) {
        this(out, DEFAULT_SIZE);
    }

    public CachedOutputStream(OutputStream out, int size) {
        super(out);

        _size   = size;
        _buffer = new byte[_size];
        _current = 0;
        _flushed = false;
        _bytesWritten = 0;
    }

    public void write(int theByte) throws IOException {
        // A full array is written out before the new byte is stored, so after the first overflow
        // the earlier bytes can no longer be redirected.
        if (_current >= _buffer.length) {
            flush();
        }

        _buffer[_current++] = (byte)theByte;
        _bytesWritten++;
    }

    public void write(byte[] theBytes, int offset, int length) throws IOException {
        for (--length; length >= 0; length--) {
            write(theBytes[offset++]);
        }
    }

    public int getBytesWritten() {
        return _bytesWritten;
    }

    public boolean hasFlushed() {
        return _flushed;
    }

    /**
     * Returns true only if the whole content was still held here. Setting _current to zero before
     * close keeps close's flush from also sending those bytes to the wrapped stream.
     */
    public boolean copyBufferTo(OutputStream destination) throws IOException {
        if (!_flushed) {
            destination.write(_buffer, 0, _current);
            _current = 0;
        }

        close();

        return !_flushed;
    }

    /**
     * Returns the whole array, whose length is the configured size rather than the count of bytes
     * written. Returns null once anything has been flushed.
     */
    public byte[] getBuffer() throws IOException {
        byte[] buffer = null;

        if (!_flushed) {
            buffer   = _buffer;
            _current = 0;
        }

        close();

        return buffer;
    }

    public void close() throws IOException {
        flush();
        _buffer = null;
        _current = 0;
        super.close();
    }

    /**
     * An empty buffer writes nothing, so _flushed stays false until real bytes reach the wrapped
     * stream.
     */
    public void flush() throws IOException {
        if (_current > 0) {
            out.write(_buffer, 0, _current);
            out.flush();

            _current = 0;
            _flushed = true;
        }
    }

}
