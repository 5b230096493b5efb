package com.sydalia.javaperf.lib.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * A file name that also opens streams on the file and sets its permissions through the IOPlugIn.
 */
public class FileHandle extends File
{
  private static final long serialVersionUID = 1;

  public FileHandle(String path)
  {
    super(path);
  }

  /**
   * Only the path is copied, so a relative path stays relative.
   */
  public FileHandle(File file)
  {
    super(file.getPath());
  }

  public FileHandle(String parent, String child)
  {
    super(parent, child);
  }

  public FileHandle(File parent, String child)
  {
    super(parent, child);
  }

  /**
   * The absolute file handle when the canonical path cannot be read.
   */
  public FileHandle getCanonicalFileHandle()
  {
    try
    {
      // Canonicalizing may touch the file system, for example to resolve links and "..", which is
      // why it can fail and fall back.
      return new FileHandle(getCanonicalPath());
    }
    catch (IOException cause)
    {
      return new FileHandle(getAbsolutePath());
    }
  }

  /**
   * Null when the name has no parent.
   */
  public FileHandle getParentFileHandle()
  {
    String parent = getParent();
    return parent == null ? null : new FileHandle(parent);
  }

  public long getLength()
  {
    return length();
  }

  public long getLastModified()
  {
    return lastModified();
  }

  public InputStream createInputStream() throws IOException
  {
    return new FileInputStream(this);
  }

  /**
   * With append false an existing file is truncated; a missing file is created.
   */
  public OutputStream createOutputStream(boolean append) throws IOException
  {
    return new FileOutputStream(getPath(), append);
  }

  /**
   * FileReader and FileWriter use the platform default charset.
   */
  public Reader createReader() throws IOException
  {
    return new FileReader(this);
  }

  public Writer createWriter() throws IOException
  {
    return new FileWriter(this);
  }

  /**
   * @param permissions  Unix permission bits, e.g. 0666.
   */
  public void setFilePermissions(int permissions)
  {
    // Needs the I/O plug-in to be registered, since getInstance gives null otherwise.
    IOPlugIn.getInstance().setFilePermissions(getAbsolutePath(), permissions);
  }
}
