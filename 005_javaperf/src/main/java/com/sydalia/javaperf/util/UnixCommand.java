/*
 * Command-line tool that runs a script on a remote Unix host. Arguments are checked and stored in
 * static fields first, then one connection changes to the work directory, makes shell scripts
 * executable and runs the executable. It prints the captured output and exits with that output as
 * an integer. The connection is freed whether or not the commands fail.
 */
package com.sydalia.javaperf.util;

import com.sydalia.infra.transport.ServerConnectionUnix;
import com.sydalia.shared.util.exception.PssInternalException;

public class UnixCommand
{
  public static String host;
  public static String user;
  public static String password;
  public static String workDir;
  public static String executable;
  
  public static void main(String[] args)
  {
    String output = "";
    // Stays 1 when the output is not an integer, so a failed connection or non-numeric output
    // exits as a failure.
    int rc = 1;
    if (!validArgs(args)) {
      return;
    }
    ServerConnectionUnix conn = null;
    try
    {
      conn = new ServerConnectionUnix(host, user, password);
      conn.runCommandNoOutput("cd " + workDir, 30000L);
      conn.runCommandNoOutput("chmod +x *.sh", 30000L);
      output = conn.runCommand(executable, 3600000L);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (conn != null) {
          conn.free();
        }
      }
      catch (PssInternalException localPssInternalException3) {}
    }
    System.out.println("UnixCommand: output from " + executable + " = " + output);
    try
    {
      rc = Integer.parseInt(output);
    }
    catch (Exception localException) {}
    System.exit(rc);
  }
  
  private static boolean validArgs(String[] args)
  {
    if (args.length != 5)
    {
      System.out.println("Usage:");
      System.out.println("UnixCommand [host] [user] [password] [work dir] [executable]");
      System.out.println("Exanple: UnixCommand buildhost.example builder builder /j2ee_nfs/j2eebld/AppRoot/build/j2ee/bin build.sh");
      return false;
    }
    host = args[0];
    user = args[1];
    password = args[2];
    workDir = args[3];
    executable = args[4];
    // Prefixing "./" makes the shell run the file from the current directory instead of searching
    // the PATH.
    if (!executable.startsWith("./")) {
      executable = "./" + executable;
    }
    return true;
  }
}
