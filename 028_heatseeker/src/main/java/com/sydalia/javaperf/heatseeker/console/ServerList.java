package com.sydalia.javaperf.heatseeker.console;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of {@link Server}s to remember between runs.
 * This object is persisted.
 */
public class ServerList implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Returns the <code>Server</code> with the specified name and port. If a
   * {@link Server} with the specified name and port does not exist, then
   * a server is added.
   */
  public Server getServer(String hostName, int port)
  {
    // This form always inserts, so it never returns null.
    return getServer(hostName, port, true);
  }

  /**
   * Returns the <code>Server</code> with the specified name and port.
   * If a {@link Server} with the specified name and port does not exist and
   * insert is true, then add a server.
   *
   * @param hostName the name of the host of the server to return.
   * @param port the port that the server monitors.
   * @param insert whether to add a server if none matches.
   */
  public Server getServer(String hostName, int port, boolean insert)
  {
    Server server = null;
    Iterator serversEnum = servers.iterator();
    while (serversEnum.hasNext())
    {
      // The first match wins.
      if ((server = (Server) serversEnum.next()).matches(hostName, port))
        return server;
    }
    // Without insert and with no match, null is returned.
    server = null;
    if (insert)
      servers.add(server = new Server(hostName, port));
    return server;
  }
  
  /**
   * Removes a server.
   *
   * @param server the server to remove.
   */
  public void removeServer(Server server)
  {
    // Every occurrence is removed, using the list's equals test.
    while (servers.contains(server))
      servers.remove(server);
  }
  
  /**
   * @return a <code>List</code> containing the {@link Server}s.
   */
  public List getServers()
  {
    // The live, persisted list is returned, so external changes are saved with it.
    return servers;
  }
  
  // instance variables
  private List servers = new ArrayList();
}
