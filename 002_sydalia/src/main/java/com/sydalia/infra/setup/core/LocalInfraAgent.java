/*
 * Installs, uninstalls, starts, stops and restarts the local agent services by running external
 * commands. Install and uninstall do nothing unless the local OS flavor is Windows. They always
 * run the sentry executable and then, depending on whether SiteConfigParms marks the machine as
 * i3fp, either the i3fp and gui executables or one listener executable. Start and stop run a
 * ps_control script whose "-t" type is chosen the same way. Failures raise InfraException unless
 * setIgnoreErrors(true) was called first.
 */
package com.sydalia.infra.setup.core;

import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;

import java.io.File;

public class LocalInfraAgent
{
  private static final String STOP = "stop";
  private static final String START = "start";

  private static final String SENTRY_SERVICE = "infra\\bin\\psin_sentry.exe -o ";
  private static final String I3FP_SERVICE = "products\\i3fp\\bin\\psin_i3fp.exe -o ";

  /**
   * When true, runCommand and controlCommand return without checking the command output, so failed
   * commands go unnoticed.
   */
  private boolean m_ignoreErrors = false;

  public LocalInfraAgent()
  {
  }
  public void setIgnoreErrors(boolean ignoreErrors)
  {
    m_ignoreErrors = ignoreErrors;
  }
  public void install() throws PssInternalException
  {
    handleServices("install");
  }
  public void uninstall() throws PssInternalException
  {
    handleServices("uninstall");
  }
  /**
   * The argument is appended verbatim after "-o" on each executable, so "install" yields for
   * example "infra\bin\psin_sentry.exe -o install".
   */
  private void handleServices(String services) throws PssInternalException
  {
    LocalOsDetails local = new LocalOsDetails();
    if (!(local.getOsFlavor() instanceof OsFlavorWindows))
    {
      return;
    }
    SiteConfigParms parms = new SiteConfigParms();
    if (parms.isI3fpMachine())
    {
      handleI3fp(services);
    }
    else
    {
      handleBa(services);
    }
  }
  private void handleI3fp(String services) throws PssInternalException
  {
    runCommand(LocalInfraAgent.SENTRY_SERVICE + services);
    runCommand(LocalInfraAgent.I3FP_SERVICE + services);
    runCommand("products\\gui\\website\\bin\\psin_gui.exe -o " + services);
  }
  private void handleBa(String services) throws PssInternalException
  {
    runCommand(LocalInfraAgent.SENTRY_SERVICE + services);
    // Either marker file under infra/listener/etc selects the java listener executable; with
    // neither present the plain listener is used. Both paths are relative to the working
    // directory.
    if (new File("./infra/listener/etc/relay_indication").exists() || 
        new File("./infra/listener/etc/java_indication").exists())
    {
      runCommand("infra\\bin\\psin_listener_java.exe -o " + services);
    }
    else
    {
      runCommand("infra\\bin\\psin_listener.exe -o " + services);
    }
  }
  private void runCommand(String command) throws PssInternalException
  {
    Command cmd = new Command(command);
    cmd.run();
    cmd.waitForCompletion();
    // Any output that is not blank counts as an error: output made only of whitespace passes,
    // while a single printed word throws.
    String error = cmd.getAllResult();
    if (m_ignoreErrors || error.trim().length() <= 0)
    {
      return;
    }
    throw new InfraException(null, "running command (" + command + ") returned error:\n" + error);
  }
  public void stop() throws PssInternalException
  {
    control(LocalInfraAgent.STOP);
  }
  public void start() throws PssInternalException
  {
    control(LocalInfraAgent.START);
  }
  public void startAndWait(long timeOutTimeStamp, boolean wainForShellToComplete) throws PssInternalException
  {
    start();
    SiteConfigParms parms = new SiteConfigParms();
    // Only the start step goes through control; the wait is handled by ListenerStartupWait, which
    // is given the same i3fp flag and the caller's timeout and shell-completion arguments.
    new ListenerStartupWait(null, parms.isI3fpMachine()).waitForStartup(timeOutTimeStamp, wainForShellToComplete);
  }
  private void control(String operation) throws PssInternalException
  {
    SiteConfigParms parms = new SiteConfigParms();
    if (parms.isI3fpMachine())
    {
      // The path is assembled from File.separator and the local script extension, for example
      // "./products/i3fp/bin/ps_control.<ext> -t FP" where "/" is the separator; controlCommand
      // then adds "-o start" or "-o stop".
      controlCommand(operation, "." + File.separator + "products" + File.separator + "i3fp" + File.separator + "bin" + File.separator + "ps_control." + (new LocalOsDetails()).getScriptExtension() + " -t FP");
    }
    else
    {
      controlCommand(operation, "." + File.separator + "infra" + File.separator + "bin" + File.separator + "ps_control." + (new LocalOsDetails()).getScriptExtension() + " -t INBA");
    }
  }
  private void controlCommand(String operation, String command) throws PssInternalException
  {
    command = command + " -o " + operation;
    Command cmd = new CommandDynamicBufferStdHandles(command);
    cmd.run();
    cmd.waitForCompletion();
    String msgs = cmd.getAllResult();
    if (!m_ignoreErrors)
    {
      // Success here means the text SUCCESS appears anywhere in the output. This is the reverse of
      // runCommand, which fails on any output at all.
      if (msgs.indexOf("SUCCESS") == -1)
      {
        throw new InfraException(null, "control command (" + command + ") returned error:\n" + msgs);
      }
    }
  }
  public void restart(long timeOutTimeStamp, boolean wainForShellToComplete) throws PssInternalException
  {
    // If the stop fails and errors are not ignored, the exception leaves before the start is
    // attempted.
    stop();
    startAndWait(timeOutTimeStamp, wainForShellToComplete);
  }
  public void restartI3fpOnlyOnWindows() throws PssInternalException
  {
    // Unlike install and uninstall, this runs the i3fp executable directly, with no OS or
    // machine-type check, so it should only be called where that executable exists.
    runCommand("products\\i3fp\\bin\\psin_i3fp.exe -o stop");
    runCommand("products\\i3fp\\bin\\psin_i3fp.exe -o start");
  }
}
