package com.sydalia.javaperf.lib.net;

import java.io.IOException;

/**
 * Code that handles the connections accepted by an end point.
 */
public abstract class AbstractConnectionHandler
{
  /**
   * Under MultiplexEndPoint this runs on the reader thread, so blocking here stalls every logical
   * connection.
   */
  public abstract void processConnection(Connection connection) throws IOException;
}
