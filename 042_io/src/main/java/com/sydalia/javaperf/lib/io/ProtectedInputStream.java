package com.sydalia.javaperf.lib.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An InputStream whose close leaves the underlying stream open.
 */
public class ProtectedInputStream extends FilterInputStream
{
  public ProtectedInputStream(InputStream in)
  {
    super(in);
  }

  /**
   * Empty, so the wrapper can be handed to code that closes the streams it reads.
   */
  public void close()
  {
  }
}
