package com.sydalia.javaperf.lib.io;

import java.io.Writer;

/**
 * A Writer that discards everything written to it.
 */
public class NullWriter extends Writer
{
  /**
   * Writer routes its other write methods here, so they discard as well.
   */
  public void write(char[] chars, int offset, int length)
  {
  }

  public void flush()
  {
  }

  public void close()
  {
  }
}
