/*
 * Command-line entry for schema setup that runs the requested action on a separate thread inside a
 * logging thread group. main copies the arguments into a static field and starts a thread on a new
 * SchemaCreator. Its run method dispatches on the first argument, case-insensitively, to
 * SchemaInstaller, SchemaUnInstaller, SchemaGenerator or ManualSchemaCustomizer. Exceptions from
 * these actions are printed as stack traces, not rethrown, and an unknown command is reported as
 * usage error 8527.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

public class SchemaCreator implements Runnable
{

   public static final String INSTALL = "INSTALL";
   public static final String INSTALL_MANUAL = "INSTALL-MANUAL";
   public static final String UNINSTALL = "UNINSTALL";
   public static final String GENERATE = "GENERATE";
   public static final String GENERATE_DBA = "GENERATEDBA";
   public static final String MANUAL = "MANUAL";
   public static final String UPGRADE = "UPGRADE";
   
   /**
    * Static because run takes no parameters; main must fill it before the thread starts.
    */
   private static String[] arguments = null;

   public static void main(String[] args) throws Exception
   {
	  arguments = new String[args.length];
	  System.arraycopy(args, 0, arguments, 0, args.length);

	  String productLogFile = "pw.fp";
	  
	  // The work runs on a thread in this group instead of in main, which returns right after
	  // start.
	  ThreadGroup pssThreadGroup = new LogThreadGroupExtension(productLogFile, "PW", "FP", null, null);
	  Thread thread = new Thread(pssThreadGroup, new SchemaCreator());
	  thread.start();
   }
   
   public void run()
   {
	  if(arguments.length>=1)
	  {
		 if (arguments[0].equalsIgnoreCase(INSTALL) || arguments[0].equalsIgnoreCase(UPGRADE))
		 {
		    String event = arguments[0];
		    // INSTALL, UPGRADE, UNINSTALL and the no-argument path set '^' before any schema work;
		    // the generate and manual-install branches leave it unchanged.
		    Table.patchEndOfStatementIndicator("^");
		    // Run the installer
		    try
		    {
			   SchemaInstaller installer = null;
			   if( arguments.length >= 2)
			   {
				  // With a product argument the installer gets no input stream and 'cd' is treated
				  // as 'pw'; without one, it is given standard input.
				  String product = EnhancedString.lower(arguments[1]);
				  if (product.equals("cd"))
				  {
					 product = "pw";
				  }
				  installer = new SchemaInstaller(null, System.out, product);
			   }
			   else
			   {
				  installer = new SchemaInstaller(System.in, System.out);
			   }

			   // Matching is case-insensitive here, as in the branch above.
			   if (event.equalsIgnoreCase(INSTALL))
			   {
				  installer.createSchema();
			   }
			   else if (event.equalsIgnoreCase(UPGRADE))
			   {
				  installer.upgradeSchema();
			   }
		    }
		    catch (Exception e)
		    {
			   e.printStackTrace();
		    }
		 }
		 else if (arguments[0].equalsIgnoreCase(UNINSTALL))
		 {
		    // Manual mode needs 'MANUAL' as the second argument; a product is taken from the third
		    // argument only in manual mode and otherwise stays null.
		    boolean manual = false;
		    String product = null;
		    if(arguments.length > 1)
		    {
			   if(arguments[1].equalsIgnoreCase(MANUAL))
			   {
				  if(arguments.length > 2)
				  {
					 product = EnhancedString.lower(arguments[2]);
				  }
				  manual = true;
			   }
		    }
		    Table.patchEndOfStatementIndicator("^");
		    // Run the uninstaller
		    try
		    {
			   SchemaUnInstaller unInstaller = new SchemaUnInstaller(System.in, System.out, manual, product);
			   unInstaller.removeSchema();
		    }
		    catch (Exception e)
		    {
			   e.printStackTrace();
		    }
		 }
		 else if (arguments[0].equalsIgnoreCase(GENERATE))
		 {
		    // Run the generator
		    try
		    {
			   SchemaGenerator generator = new SchemaGenerator(System.in, System.out, false);
			   generator.createSchema();
		    }
		    catch (Exception e)
		    {
			   e.printStackTrace();
		    }
		 }
		 else if (arguments[0].equalsIgnoreCase(GENERATE_DBA))
		 {
		    // Run the generator
		    try
		    {
			   // Differs from GENERATE only in the true flag passed to SchemaGenerator.
			   SchemaGenerator generator = new SchemaGenerator(System.in, System.out, true);
			   generator.createSchema();
		    }
		    catch (Exception e)
		    {
			   e.printStackTrace();
		    }
		 }
		 else if (arguments[0].equalsIgnoreCase(INSTALL_MANUAL)) //Install-Manual
		 {
		    // Run the customizer
		    try
		    {
			   ManualSchemaCustomizer msc = new ManualSchemaCustomizer(System.in, System.out);
			   msc.createSchema();
		    }
		    catch (Exception e)
		    {
			   e.printStackTrace();
		    }
		 }
		 // if the user has tried something other than those options, print usage message out.
		 else
		 {
		    UiMessage message = new UiMessage(8527, "Invalid command line parameters. Usage: %command% %args%");
		    message.setParameterSafe("command", arguments[0]);
		    message.setParameterSafe("args", INSTALL + "/" + INSTALL_MANUAL + "/" + UNINSTALL + "/" + GENERATE + "/" + GENERATE_DBA);
		    // Reports through the script output in setup mode; run then returns without doing any
		    // work.
		    ScriptOutputHandler output = new ScriptOutputHandler();
		    output.setSetupMode(true);
		    output.reportProgressError(message);
		    return;
		 }		  

	  }
	  else
	  {
		 // With no arguments, setting the end-of-statement indicator is the only effect.
		 Table.patchEndOfStatementIndicator("^");
	  }
   }
  
}//SchemaCreator
