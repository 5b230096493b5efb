package com.sydalia.javaperf.lib.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the bytes held in a file written by WindowOutputStream, oldest first.
 */
public class WindowInputStream extends FilterInputStream
{
  public WindowInputStream(File file) throws IOException
  {
    super(new ByteArrayInputStream(read(file)));
  }

  private static byte[] read(File file) throws IOException
  {
    RandomAccessFile in = new RandomAccessFile(file, "r");
    try {
      // The header longs are cast to int, so the window must fit in one array.
      int position = (int)in.readLong();
      int length = (int)in.readLong();
      int size = (int)in.readLong();
      byte[] bytes = new byte[length];
      // A window that has wrapped starts at the next write position.
      int start = length < size ? 0 : position;
      in.seek(WindowOutputStream.HEADER + start);
      in.readFully(bytes, 0, length - start);
      in.seek(WindowOutputStream.HEADER);
      in.readFully(bytes, length - start, start);
      return bytes;
    }
    finally {
      in.close();
    }
  }
}
