package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.io.WindowOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class WindowFileHandler extends FileHandler
{
  /**
   * Constructs a new window file handler.
   * @param name name of the file handler.
   */
  public WindowFileHandler( String name )
  {
    super( name );
  }

  /**
   * The configuration argument is not used. The size affects only streams created later.
   */
  public void setLogSize(TraceConfiguration traceConfiguration, long logSize ) {
	this.logSize = logSize;
  }

  /**
   * Gets output stream for the file handle.
   */
  protected OutputStream createOutputStream( FileHandle fileHandle, boolean appendToFile ) throws IOException
  {
    // Each new stream gets the size set at that moment.
    return new WindowOutputStream( fileHandle, logSize );
  }

  /**
   * Default size is 64 * 1024 = 65536.
   */
  private long logSize = 64 * 1024;
}
