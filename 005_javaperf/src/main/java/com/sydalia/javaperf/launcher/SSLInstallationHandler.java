/*
 * Installs a server instance's configuration by copying the default JVM's configuration directory
 * into a directory named after the full instance name, both under the configuration directory.
 * Verbose output is printed only when a bootstrap property enables it.
 */
package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Installation handler that populates the instance based configuration
 * directory by copying the default JVM configuration directory.
 */
public class SSLInstallationHandler extends JRInstallationHandler
{	
   public static void log(Object o)
      {
         // Prints only when the property is "true", in any case; otherwise every message is
         // dropped.
         if ("true".equalsIgnoreCase(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose")))
         {
            String prefix = "SSLInstallationHandler==>";
            if (o instanceof Throwable)
            {
               System.out.println(prefix + "\t" + ((Throwable)o).toString());
               ((Throwable)o).printStackTrace();
            }
            else
            {
               System.out.println(prefix + "\t" + o);
            }
         }
      }
      
      protected void installInstance0()
      {	         		
         // Runs before getFullInstanceName is read for the target directory below.
         ServerInstallationHandler.getInstance().setJVMName();
   			File home_dir = new File(ConfigManager.getConfigDirectoryName(), ConfigManager.getDefaultJVMID());
            File inst_dir = new File(ConfigManager.getConfigDirectoryName(), ServerInstallationHandler.getInstance().getFullInstanceName());	         
         try
         {		                  
            // The false flag is passed through to FileUtil.copyDir; a copy failure is printed and
            // not rethrown, so callers see no error.
            FileUtil.copyDir(home_dir, inst_dir, false);
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }                       
      }
   
}
