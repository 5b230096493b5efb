package com.sydalia.javaperf.bootstrap;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

/**
 * This class holds the bootstrap configuration: the installation home,
 * the server home and the server ID.
 */
public final class BootstrapConfiguration implements Serializable
{
  /** The serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /** Package-private constructor. */
  /*package*/ BootstrapConfiguration()
  { }

  /**
   * Return the fully qualified path to the installation directory.
   *
   * @return The fully qualified path to the home directory.
   */
  public File getIndepthJ2EEHome()
  {
    // Null when no installation directory was found.
    return indepthJ2EEHome;
  }

  void setIndepthJ2EEHome(File indepthJ2EEHome)
  {
    this.indepthJ2EEHome = indepthJ2EEHome;
  }

  public File getServerHome()
  {
    // Set only with a server ID; null when the location gave no server directory.
    return serverHome;
  }

  void setServerHome(File serverHome)
  {
    this.serverHome = serverHome;
  }

  public String getServerID()
  {
    return serverID;
  }

  void setServerID(String serverID)
  {
    this.serverID = serverID;
  }

	public String toString()
	{
		// Prints as a flat list of name/value pairs, e.g. [indepthJ2EEHome, /opt/x, serverHome,
		// null, serverID, null].
		return 	String.valueOf(Arrays.asList(
          new Object[] {
                        "indepthJ2EEHome",         indepthJ2EEHome,
                        "serverHome",              serverHome,
                        "serverID",                serverID
		                      }));
	}

  // *** DATA ***

  /** The installation home directory. */
  private File indepthJ2EEHome;
  private File serverHome;
  private String serverID;
}
