package com.sydalia.javaperf.lib.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Tells whether the IIS worker process (w3wp.exe) runs on this host, from the output of the
 * Windows "tasklist" command. On other systems, or when the command fails, the answer is false.
 */
public abstract class IisProcessUtility
{
  public static boolean isIISProcessUp()
  {
    if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
      return false;
    }
    try {
      // Error output is merged so one reader drains everything and the process cannot block on a
      // full error pipe.
      Process process = new ProcessBuilder("tasklist").redirectErrorStream(true).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      try {
        boolean found = false;
        String line;
        while ((line = reader.readLine()) != null) {
          // Lower-casing also matches W3WP.EXE. The loop reads on after a match so the command can
          // finish writing.
          if (line.toLowerCase().startsWith("w3wp.exe")) {
            found = true;
          }
        }
        return found;
      }
      finally {
        reader.close();
      }
    }
    catch (Exception e) {
      return false;
    }
  }
}
