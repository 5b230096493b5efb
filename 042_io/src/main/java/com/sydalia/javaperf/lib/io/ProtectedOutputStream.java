package com.sydalia.javaperf.lib.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream whose close only flushes, leaving the underlying stream open.
 */
public class ProtectedOutputStream extends FilterOutputStream
{
  public ProtectedOutputStream(OutputStream out)
  {
    super(out);
  }

  /**
   * Passes the array straight through instead of FilterOutputStream's byte-by-byte writing.
   */
  public void write(byte[] buffer, int offset, int length) throws IOException
  {
    out.write(buffer, offset, length);
  }

  /**
   * Flush rather than close, so buffered data still reaches the underlying stream.
   */
  public void close() throws IOException
  {
    flush();
  }
}
