package com.sydalia.javaperf.lib.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte stream connection.
 */
public interface Connection
{
  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  /**
   * Pipe the data of this connection to the other connection and back, until either side ends.
   */
  void tie(Connection connection) throws IOException;

  void close() throws IOException;
}
