package com.sydalia.javaperf.i3installer;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;

/**
 * Uninstaller class contains the logic necessary to uninstall Precise for J2EE
 * designed to run as a stand-alone uninstaller.
 */
public class J2EEUninstaller extends AbstractJ2EEComponent
{

    static PrintWriter pw = null;
    PrintStream      printStream  = null;
    BufferedReader inputReader = null;
    
    private boolean collectorUninstall = false;
    
    private void printSyntax() 
    {
        String msg = "syntax: java com.sydalia.javaperf.i3installer.J2EEUninstaller \n\ti3_home "
                +"\"Collector\"|\"FocalPoint\"";
        Log.log(msg);
        System.exit(1);
    }

    public J2EEUninstaller(String[] args) throws InstallerException
    {
        // printSyntax exits the JVM, so the return after it is never reached in practice; the
        // check only guards the args[0] and args[1] reads below.
        if (args.length < 2)   {
            printSyntax();
            return;
        }
        
        // A trailing "/" is appended so later paths such as getBinDir() can be built by plain
        // concatenation.
        installDir = args[0] + "/";
        // The product name is matched case-sensitively; anything other than exactly "Collector" or
        // "FocalPoint" ends the run with the syntax message.
        if ("Collector".equals(args[1])) {
            collectorUninstall = true;
        } else if ("FocalPoint".equals(args[1])) {
            collectorUninstall = false;
        } else {
            printSyntax();
            return;
        }       
        
        // No parameter file is used by the uninstaller, so supply an empty reader.
        parameterReader = new BufferedReader(new StringReader(""));
        
        // Debug is on only when the property is exactly "true"; a missing property leaves it off.
        debug = "true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.debug"));
        Log.log("Uninstalling "+(collectorUninstall ? "Collector" : "Focal Point")+
                " from "+installDir);
        
        // Call the superclass method to initialize our base
        // properties.
        initialize(args);

        printBanner();

        Log.setDebugLogging(debug);
        // Console input is read through one shared reader so repeated prompts in getYesNo see
        // consecutive lines.
        inputReader = new BufferedReader(new InputStreamReader( System.in ));

    }

    /**
     * Nothing is stopped or deleted unless the product directory exists and the user answers Yes.
     */
    public void uninstall(String installDir) throws InstallerException
    {
        if (this.isProductInstalled(installDir)) {
            if (confirmDelete()) {
                // Only delete the files associated with the product that is being
                // uninstalled.  Shared files will remain.
                // We don't delete the whole $HOME/i3 because that's the root of the
                // focal point installation.
                shutDownIndepth();

                // Only the products/j2ee subtree is removed, never the whole installDir.
                if (!collectorUninstall) {
                    this.deleteProduct(installDir);
                }
                System.out.println("Uninstall complete");
            } else {
                Log.log("");
                Log.log("Product uninstall has been cancelled.");
            }
       }
    }

    /** 
     * Runs the stopIndepth command and waits briefly for the shutdown.
     * Failures are logged and the uninstall continues.
     */       
    private void shutDownIndepth() 
    {
        try {
           Log.log("Shutting down Precise for the J2EE Platform.","Status");
           // The second argument of executeCommand is passed as true; its meaning is defined in
           // the base class.
           executeCommand(new String[]{getBinDir()+"stopIndepth"+fileExtension},true);
           // Gives the stopped processes five seconds to exit before files are removed.
           Thread.sleep(5000);
        } catch ( Exception e) {
            Log.log("Failed to execute the stopIndepth command:","Status");
            Log.log(e,"Status");
            Log.log("Continuing...","Status");
        }
    }   
   
    /**
     * Provides the entry point from the command line.
     * @param args the i3 root directory and "Collector" or "FocalPoint"
     */
    public static void main(String[] args)
    {
        J2EEUninstaller uninstaller = null;
        String              installDir = null;

        try
        {
            Log.log("[Info] Starting Shutdown script","Debug");
            uninstaller = new J2EEUninstaller( args );
            // getInstallDir returns null when the first argument is missing or not an existing
            // directory.
            installDir = uninstaller.getInstallDir(args);

            // If they supplied a directory to uninstall out of, then
            // try to do it.  Otherwise print the usage syntax.
            if (installDir != null)
            {
                uninstaller.uninstall(installDir);
            }
            else
            {
                uninstaller.printUsage();
            }

        }
        catch ( InstallerException e )
        {
            Log.log("[Info] Uninstaller terminating due to previously reported exception.","Debug");
        } 
        catch ( Exception e )
        {
            // Logging is attempted first, but any failure in it is swallowed so the console
            // message below is still printed.
            try
            {
                Log.log("[Error] A severe internal error has been encountered.  Installer Terminating." + e.getMessage(),"Debug");
            }
            catch (Exception internalE)
            {
                // Fall through we're done trying to log anything
                // we already tried an error message.
            }
            // We might have been unable to use our log file.
            // So print an error message to the console too.
            System.err.println("[Error] A severe internal error has been encountered.  Installer Terminating. " + e.getMessage());
            e.printStackTrace( System.err );
        } finally {
            System.out.println("");
        }
    }

    /**
     * @return  boolean indicating whether the user wants to delete the product.
     */
    protected boolean confirmDelete()
    {
        boolean deleteIt = false;
        // The prompt shows the directory from the base class, not the installDir argument passed
        // to uninstall.
        String prompt = "Are you sure you want to uninstall Precise for J2EE from\n" + getInstallDir() +"? ";

        if ( getYesNo(prompt) )
        {
            deleteIt = true;
        }

        return deleteIt;
    }

    protected String getProductPath()
    {
        // Relative to the i3 root: with root "/usr/precise/i3" the product lives in
        // "/usr/precise/i3/products/j2ee".
        return File.separator + "products" + File.separator + "j2ee";
    }

    /**
     * @param prompt     the text prompt to ask the user.
     * @return  True if the user responded with 'Yes', false otherwise.
     */
    protected boolean getYesNo(String prompt)
    {
        // Loops until the user types Yes or No in any letter case; other input reprints the
        // prompt.
        boolean validAnswer = false;
        String  userInput   = null;
        boolean response    = true;

        System.out.print( prompt );
        while ( validAnswer == false )
        {
          try
          {
              // At end of input readLine returns null, which makes the equalsIgnoreCase call below
              // throw.
              userInput = inputReader.readLine();
          } 
          catch ( IOException ioe )
          {

          }
          
          if ( (userInput.equalsIgnoreCase("Yes")) || (userInput.equalsIgnoreCase("No")) )
          {
            validAnswer = true;
            if ( userInput.equalsIgnoreCase("Yes"))
            {
              response = true;
            } 
            else
            {
              response = false;
            }
          }
          else
          {
            System.out.println("Invalid Input.   Enter 'Yes' or 'No'" );
            System.out.println("");
            System.out.print( prompt );
          } 
        } //end while

        return response;

    } // End getYesNo()

   protected void printUsage()
   {
       System.out.println("\nSyntax: java -jar Uninstaller.jar pathToI3Root");
       System.out.println("");
       System.out.println("where pathToI3Root is the file system directory which");
       System.out.println("contains the root of the Precise product tree.");
       System.out.println("");
       System.out.println("");
       System.out.println("Examples:");
       System.out.println("\tjava -jar Uninstaller.jar \"c:\\program Files\\precise\\i3\"");
       System.out.println("\tjava -jar Uninstaller.jar /usr/precise/i3");
       System.out.println("Note: If the specified directory contains spaces, put quotes around the entire");
       System.out.println("directory specification.  See the first example.");
       System.out.println("");
   }

   protected void printBanner()
   {
       System.out.println("");
       System.out.println("*****************************************************");
       System.out.println("*                                                   *");
       System.out.println("*           Precise for J2EE Uninstaller            *");
       System.out.println("*                          v3                       *");
       System.out.println("*                                                   *");
       System.out.println("*****************************************************");
       System.out.println("");
   }

   /**
    * Returns args[0] unchanged when it names an existing directory, otherwise null after logging
    * why.
    */
   protected String getInstallDir(String[] args)
   {
       String parameter = null;
       File  file      = null;

       try
       {
          parameter = args[0];
          file      = new File(parameter);
          if ( !file.isDirectory() )
          {
              Log.log("[Error] Specified directory does not seem to exist.  Check the directory and run again");
              Log.log("");
              parameter = null;
          }
       }
       catch ( IndexOutOfBoundsException e)
       { 
           Log.log("[Error] Product directory not specified.");
           parameter = null;
       }
       return parameter;
    }


    /**
     * The product counts as installed only if installDir plus products/j2ee is a directory.
     */
    protected boolean isProductInstalled(String installDir)
    {
        File file = new File(installDir + getProductPath() );
        boolean installed = false;

        if ( !file.isDirectory() )
        {
            Log.log("[Error] The product \"Precise for J2EE\" was not found installed in the");
            Log.log("        specified directory.  I expected to find it in the following path:");
            Log.log("        \"" + file.getAbsolutePath() + "\"");
            Log.log("");
        }
        else
        {
            installed = true;
        }
        return installed;
    }

    /**
     * The failing path is logged before the exception is rethrown so the caller still sees the
     * failure.
     */
    protected void deleteProduct(String installDir) throws InstallerException
    {
        String temp = null;

        try
        {
          Log.log("Uninstalling Precise for J2EE product under " + installDir);
          temp  = installDir + getProductPath(); 
          deleteDirectory(temp);
        }
        catch ( InstallerException e )
        {
          Log.log("[Error] An error was detected while attempting to delete directory " + temp);
          throw e;
        }
    }

}
