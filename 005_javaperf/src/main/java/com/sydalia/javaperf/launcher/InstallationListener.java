package com.sydalia.javaperf.launcher;

/**
 * Callback for when an instance installation ends.
 */
public interface InstallationListener
{

  /** called when the instance installation is finished */
  void onInstallationComplete();
}
