/*
 * Collects everything printed into one StringBuffer, which the text is read back from as a String.
 * Printing goes from the PrintWriter to a private Writer that appends each chunk to the same
 * buffer the outer object keeps, so the buffer holds the text in the order it was written.
 */
package com.sydalia.javaperf.util;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A <code>PrintWriter</code> that appends to a <code>StringBuffer</code>; its string is the whole
 * buffer.
 */
public class StringBufferWriter extends PrintWriter {
  public StringBufferWriter()
  {
    this(new StringBuffer());
  }

  public StringBufferWriter(StringBuffer buffer)
  {
    // The second argument turns off flushing on println.
    super(new BufferWriter(buffer), false);
    this.buffer = buffer;
  }

  public String toString()
  {
    // Flushing first makes sure the buffer holds everything printed so far.
    flush();
    return buffer.toString();
  }

  private final StringBuffer buffer;

  private static final class BufferWriter extends Writer {
    BufferWriter(StringBuffer buffer)
    {
      this.buffer = buffer;
    }

    public void write(char[] chars, int offset, int length)
    {
      buffer.append(chars, offset, length);
    }

    public void write(String string, int offset, int length)
    {
      // StringBuffer.append takes an end index, not a length: offset 2 and length 3 append
      // characters 2 to 4.
      buffer.append(string, offset, offset + length);
    }

    public void flush()
    {
    }

    /**
     * Closing leaves the buffer as it is, so text printed before close can still be read.
     */
    public void close()
    {
    }

    private final StringBuffer buffer;
  }
}
