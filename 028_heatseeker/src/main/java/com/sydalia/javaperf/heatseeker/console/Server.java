package com.sydalia.javaperf.heatseeker.console;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A server to which the console has connected.
 *
 * @see ServerList
 */
public class Server extends DataObject implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a Server.
   *
   * @param hostName the name of the host.
   * @param port the port-number.
   */
  public Server(String hostName, int port)
  {
    this.hostName = hostName;
    this.port = port;
  }
  
  /**
   * Value ids 44, 45 and 46 map to host, port and protocol; any other id gives null.
   */
  public Object getValue(int id)
  {
    switch(id)
    {
    case 44:
      return hostName;
    case 45:
      return new Integer(port);
    case 46:
      // Protocol defaults to "jvm" even if it was set to null.
      return protocol != null ? protocol : "jvm";
    }
    return null;
  }
  
  // methods of interest
  
  /**
   * Compares host and port to members.
   */
  public boolean matches(String host, int inPort)
  {
    // Host names match case-sensitively and may both be null; the port must also be equal.
    return equals(this.hostName, host) && (port == inPort);
  }
  
  /**
   * Compares objects, any of which may be null.
   *
   * @return <code>true</code> if the objects are equal.
   */
  private static boolean equals(Object lhs, Object rhs)
  {
    if (lhs == rhs)
      return true;
    if (lhs != null && lhs.equals(rhs))
      return true;
    return false;
  }
  
  // methods that are conceivably useful for other classes
  
  /**
   * @return the host-name of this server.
   */
  public String getHostName()
  {
    return hostName;
  }
  
  /**
   * @return the port-number of this server.
   */
  public int getPort()
  {
    return port;
  }
  
  /**
   * Adds a {@link Slice} to this <code>Server</code>.
   *
   * @param url the URL where the slice-model is held.
   * @param timestamp when the sample was collected.
   */
  public Slice addSample(String url, long timestamp)
  {
    // The slices are kept in insertion order, and the same URL may be added more than once.
    Slice sample = new Slice(url, timestamp);
    samples.add(sample);
    return sample;
  }
  
  /**
   * Removes a slice.
   *
   * @param sample the slice to remove.
   */
  public void removeSample(Slice sample)
  {
    // Every occurrence is removed, not just the first; list equality is Object.equals, which Slice
    // does not override, so this is by identity.
    while (samples.contains(sample))
      samples.remove(sample);
  }
  
  /**
   * @return a <code>List</code> containing the {@link Slice}s.
   */
  public List getSamples()
  {
    // The live list is returned, so callers' changes affect this server.
    return samples;
  }
  
  // instance variables
  private String hostName;
  private int port;
  private String protocol = "jvm";
  private List samples = new ArrayList();
}
