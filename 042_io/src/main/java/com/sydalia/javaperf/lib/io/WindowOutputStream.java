package com.sydalia.javaperf.lib.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes into a file that keeps only the last bytes written: a window of a fixed size that wraps
 * around when full. A header holds the next write position, the number of bytes held and the
 * window size; WindowInputStream reads the bytes back oldest first. An existing window of the
 * same size is written on where it stopped; any other file is started over.
 */
public class WindowOutputStream extends OutputStream
{
  /**
   * Three longs: position, length, size.
   */
  static final int HEADER = 24;

  private final RandomAccessFile file;
  private final long size;
  private long position;
  private long length;

  public WindowOutputStream(File file, long size) throws IOException
  {
    this.file = new RandomAccessFile(file, "rw");
    this.size = size;
    if (this.file.length() >= HEADER) {
      position = this.file.readLong();
      length = this.file.readLong();
      // The header is reused only when its size matches and both counters fit in that window;
      // otherwise the file is truncated and started empty.
      if (this.file.readLong() == size && position >= 0 && position < size && length >= 0 && length <= size) {
        return;
      }
    }
    position = 0;
    length = 0;
    // Truncating drops the bytes of the old window.
    this.file.setLength(HEADER);
    writeHeader();
  }

  public void write(int b) throws IOException
  {
    write(new byte[] {(byte)b}, 0, 1);
  }

  public void write(byte[] buffer, int offset, int count) throws IOException
  {
    while (count > 0) {
      // Writes at most up to the end of the window, then wraps. With size 10 and position 8, 5
      // bytes go as 2 at 8..9 and 3 at 0..2, leaving position 3.
      int n = (int)Math.min(count, size - position);
      file.seek(HEADER + position);
      file.write(buffer, offset, n);
      position = (position + n) % size;
      // Once the window has wrapped, length stays at size.
      length = Math.min(size, length + n);
      offset += n;
      count -= n;
    }
  }

  /**
   * The header is written only here and in close, so bytes written since then are not seen by
   * WindowInputStream.
   */
  public void flush() throws IOException
  {
    writeHeader();
  }

  public void close() throws IOException
  {
    writeHeader();
    file.close();
  }

  private void writeHeader() throws IOException
  {
    file.seek(0);
    file.writeLong(position);
    file.writeLong(length);
    file.writeLong(size);
  }
}
