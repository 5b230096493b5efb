/*
 * Configures installed WebLogic and WebSphere servers so their JVMs load the agent files kept
 * under the install's products/j2ee folder. main runs doWork, which first sets m_input via
 * createInputHandler and then dispatches on the first argument to one action. m_input is the only
 * shared state. The input comes from the process's own input, from canned text in "debug" mode, or
 * from text built out of -name=value arguments in "script-execute" mode. Most actions find the
 * target server's running process, parse its command line for install roots, Java home or config
 * paths, and then either call the server's admin CLI or back up and rewrite a startup script,
 * server.policy or server.xml. Failures are thrown as numbered PssInternalException errors, which
 * run() reports through ScriptOutputHandler, and trace lines are appended to
 * logs/j2ee.action.items.out.
 */
package com.sydalia.javaperf.i3installer;

import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.os.InterfaceOsProcess;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.os.OsProcessesByAd;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.setup.ScriptInputHandler;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Entry-point class with one piece of instance state, m_input, which doWork assigns before any
 * action method reads it.
 */
public class AutomaticActionItems
{
 /**
  * Accepted values for the first command-line argument. doWork and createInputHandler compare
  * args[0] to these with exact equals, and ARGUMENT_WEBSPHERE runs the JVM-argument, security and
  * metrics steps in turn.
  */
 private static final String ARGUMENT_RUN_INSTRUMENT="je-action-item-apladmin";
 private static final String ARGUMENT_WEBLOGIC_MANAGED_RUN_CLI="je-action-item-weblogic-managed-run-cli";
 private static final String ARGUMENT_WEBLOGIC_UNMANAGED_RUN="je-action-item-weblogic-unmanaged-run";
 private static final String ARGUMENT_WEBLOGIC_UNMANAGED_DETECT="je-action-item-weblogic-unmanaged-detect";
 private static final String ARGUMENT_WEBSPHERE_JVM_ARGUMENTS="je-action-item-websphere-jvm-arguments";
 private static final String ARGUMENT_WEBSPHERE="je-action-item-websphere";
 private static final String ARGUMENT_WEBSPHERE_SECURITY_POLICY="je-action-item-websphere-security-policy";
 private static final String ARGUMENT_WEBSPHERE_METRICS="je-action-item-websphere-metrics";
 /**
  * System property name that gets "=true" or "=false" appended in CreateManagedArguments.
  * managedRunUpdateArguments strips every existing occurrence with a regex before adding it again,
  * so an updated argument list carries it once.
  */
 private static final String ADD_SET_IS_CLUSTERED="-DisClustered";

 /**
  * Parameter names read from m_input. The simulated input built in createInputHandler writes each
  * as "name value" on its own line using these same constants, so renaming one changes both the
  * writer and the reader.
  */
 private static final String STDIN_WL_VERSION="j2ee-version";
 private static final String STDIN_TYPE="j2ee-type";
 private static final String STDIN_INSTANCE_NAME="instance-name";
 private static final String STDIN_IS_CLUSTER="is-cluster";
 private static final String STDIN_CLUSTER_NAME="CLUSTER-NAME";
 private static final String STDIN_STARTUP_SCRIPT="weblogic-startup-script-path";
 private static final String STDIN_JAVA_HOME="j2ee-java-home";
 private static final String STDIN_ADMIN_URL="weblogic-admin-url";
 private static final String STDIN_ADMIN_USER="weblogic-admin-user";
 private static final String STDIN_ADMIN_PASSWORD="weblogic-admin-clear-password";
 private static final String STDIN_WL_SERVER_NAME="J2EE-WEBLOGIC-SERVER";
 private static final String STDIN_WS_SERVER_NAME="J2EE-WEBSPHERE-SERVER";

 /**
  * Names accepted as "-name=value" arguments in script-execute mode. buildSetFromArgs stores
  * values under identical literal strings and the usage text prints these constants, so the three
  * must stay in step. DISPLAY_INSTANCE_NAME and STDIN_INSTANCE_NAME hold the same text.
  */
 private static final String DISPLAY_WL_VERSION="weblogic-version";
 private static final String DISPLAY_INSTANCE_NAME="instance-name";
 private static final String DISPLAY_CLUSTER_NAME="cluster-name";
 private static final String DISPLAY_STARTUP_SCRIPT="weblogic-startup-script-path";
 private static final String DISPLAY_JAVA_HOME="java-home-path";
 private static final String DISPLAY_ADMIN_USER="weblogic-admin-user";
 private static final String DISPLAY_ADMIN_PASSWORD="weblogic-admin-clear-password";
 private static final String DISPLAY_SERVER_NAME="server-name";

 
 /**
  * The spaces on both sides make only a standalone token match. The text after it is read as
  * config folder, cell, node and server name by getWebsphereServicesFile, getWebsphereProcess and
  * getWebsphereRootByCommandLine.
  */
 private static final String WEBSPHERE_INFIX=" com.ibm.ws.runtime.WsServer ";

 
 /**
  * Assigned once in doWork before dispatch. Every action method reads its parameters from here, so
  * calling one before doWork would dereference null.
  */
 private ScriptInputHandler m_input;

 /**
  * Inner (non-static) class, so it is built from instance context, as createInputHandler does.
  * getPassword prints the prompt and starts a ConsoleEraser that keeps echoing backspace-star. It
  * reads one line of input and then halts the eraser.
  */
 public class PwdConsole 
 {
	   public  String getPassword(String requestCommand)
	   {
	     ConsoleEraser consoleEraser = new ConsoleEraser();
	     System.out.print(requestCommand + " :");
	     BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
         consoleEraser.start();
	     String pass = "";
	     try
        {
	       // At end of input readLine yields null and the String constructor throws, so that case
	       // also lands in the catch below.
	       pass = new String(stdin.readLine());
	     } 
	    catch(Exception e)
                   {
	    	 System.out.print("Error Gettring password");
	    	 // Exits the JVM with status 0. A failed password read therefore never reaches run()'s
	    	 // error reporting, and the eraser thread is not halted first.
	    	 System.exit(0);
		     }
	     consoleEraser.halt();
         return pass;
      }
	  
  }

  /**
   * Loops printing "\b*" while running is true, overwriting what is typed on the console. halt
   * only clears the flag, and the loop ends at its next check.
   */
  class ConsoleEraser extends Thread
  {
      private boolean running = true;

      public void run()
          {
          while(running)
              System.out.print("\b*");
          }
      public synchronized void halt()
          {
          running = false;
          }
    }

 
 public static void main(String args[]) throws PssInternalException
  { 
	  new AutomaticActionItems().run(args);   
  }
  
    /**
     * Returns null when exactly two arguments exist (action plus mode word, no values), which
     * createInputHandler treats as invalid. Otherwise it scans every argument, including the first
     * two. A name counts only when found at index above 0, so "-instance-name=x" matches (index 1)
     * but "instance-name=x" does not.
     */
    public HashMap buildSetFromArgs(String argv[])
    {
    HashMap tree=new HashMap();
    
    int i=0;

    if (argv.length == 2)
    {
    	System.out.println("Argc = 2, Exiting");
    	return null;
    }
    
    String value="";
    for (i=0;i< argv.length; i++)
    { 
      // Everything after the first '=' becomes the value. With "-x=a=b", split gives ["-x","a=b"],
      // so the value is "a=b".
      String[] splittes=argv[i].split("=", 2);
      // An argument without '=' still records its name, with an empty value, so the containsKey
      // checks in createInputHandler succeed for it.
      if (splittes.length == 1)
    	  value="";
      else
      	value = new String(splittes[1]);
      
      // Each check runs on the whole argument, value included, and independently of the others.
      // "-instance-name=srv-server-name" therefore stores both instance-name and server-name. A
      // later argument with the same name overwrites an earlier one.
      if (argv[i].indexOf("weblogic-version") > 0)
          tree.put("weblogic-version",value);
      if (argv[i].indexOf("cluster-name") > 0)
          tree.put("cluster-name",value);
      if (argv[i].indexOf("instance-name") > 0)
        tree.put("instance-name",value);
      if (argv[i].indexOf("weblogic-startup-script-path") > 0)
          tree.put("weblogic-startup-script-path",value);
      if (argv[i].indexOf("java-home-path") > 0)
          tree.put("java-home-path",value);
      if (argv[i].indexOf("weblogic-admin-user") > 0)
          tree.put("weblogic-admin-user",value);      
      if (argv[i].indexOf("server-name") > 0)
          tree.put("server-name",value);              
      if (argv[i].indexOf("weblogic-admin-clear-password") > 0)
          tree.put("weblogic-admin-clear-password",value);      
    }  
    
      return tree;
    }  
 
 /**
  * Runs doWork and calls done() only on success. Any exception is printed, passed to reportError
  * and traced. The process then always exits with status 0, so callers must read the handler's
  * output rather than the exit code.
  */
 private void run(String[] args) throws PssInternalException
  
  {
  ScriptOutputHandler scriptOutputHandler=new ScriptOutputHandler();   
  scriptOutputHandler.setSetupMode(true);
  try
   {
   doWork(args,scriptOutputHandler);
   scriptOutputHandler.done(); 
   }
  catch (Exception e)
   {
   PssInternalException.printMessageStackTrace(e,System.out); 
   scriptOutputHandler.reportError(PssInternalException.getError(e));
   debug("failed:\n" + PssInternalException.getMessageStackTrace(e,true));
   }    
   
   System.exit(0);
  }
 
 private void doWork(String[] args,ScriptOutputHandler scriptOutputHandler) throws PssInternalException
  {
  // reportErrorInternal always throws, so args[0] below is read only when at least one argument
  // exists.
  if (args.length==0)
   reportErrorInternal("missing argument for action item script");
  
  debug("start running using argument: " + args[0]);
  
  // Must come before dispatch because every action reads m_input. In script-execute mode this call
  // may print usage and end the process on invalid arguments.
  m_input=createInputHandler(args);
  
  // Exact-match dispatch. For ARGUMENT_WEBSPHERE each of the three steps resolves the server name
  // and scans processes again on its own, and an exception in one skips the steps after it.
  if (args[0].equals(ARGUMENT_WEBLOGIC_UNMANAGED_DETECT))
   weblogicUnmanagedDetect(scriptOutputHandler);
  else if (args[0].equals(ARGUMENT_RUN_INSTRUMENT)) 
   runInstrument();  
  else if (args[0].equals(ARGUMENT_WEBLOGIC_UNMANAGED_RUN))
   weblogicUnmanagedRun();
  else if (args[0].equals(ARGUMENT_WEBLOGIC_MANAGED_RUN_CLI))
   weblogicManagedRunCli();   
  else if (args[0].equals(ARGUMENT_WEBSPHERE))
   {
   websphereHandleJvmArguments();
   websphereHandleSecurity();
   websphereHandleMetrics();
   }   
  else if (args[0].equals(ARGUMENT_WEBSPHERE_JVM_ARGUMENTS))
   websphereHandleJvmArguments();
  else if (args[0].equals(ARGUMENT_WEBSPHERE_SECURITY_POLICY))
   websphereHandleSecurity(); 
  else if (args[0].equals(ARGUMENT_WEBSPHERE_METRICS))
   websphereHandleMetrics();    
  else
   reportErrorInternal("invalid argument for action item script: " + args[0]); 
  }
 
 /**
  * Always throws. errorParameters is a flat array of name/value pairs (even length: name at even
  * index, value after it). The message and every value pass through removeNewLinesForMessage, but
  * names do not.
  */
 private void reportError(int errorId,String message,String[] errorParameters) throws PssInternalException
  {
  message=removeNewLinesForMessage(message);
  PssInternalException e=new PssInternalException(message);
  e.setErrorNumber(errorId);
  if (errorParameters!=null)
   {
   for(int i=0;i<errorParameters.length;i++)
    {
    String name=errorParameters[i];
    ++i;
    String value=errorParameters[i];
    value=removeNewLinesForMessage(value);
    e.setParameter(name,value);
    }      
   }  
  throw e;
  }
 

/**
 * Example: "a=b\r\nc" becomes "a = b~c". "\r\n" is replaced before the single characters, so a
 * CRLF turns into one "~" rather than two.
 */
private String removeNewLinesForMessage(String message)
 {
 // flatten line breaks and space out '=' so the message stays on a single line
 message=new EnhancedString(message).replaceAll("\r\n","~");
 message=new EnhancedString(message).replaceAll("\n","~");
 message=new EnhancedString(message).replaceAll("\r","~");
 message=new EnhancedString(message).replaceAll("=", " = ");
 
 return message;
 }
 
 private void reportErrorInternal(String message) throws PssInternalException
  {
  // Generic error 4150, with the same text also attached as the "internal" parameter.
  reportError(4150,message, new String[] {"internal", message});
  }
 
 // if we got call ike je-action-item-apladmin debug
 // we will simulate an input with bogus data
 // for debugging
 
 private ScriptInputHandler createInputHandler(String[] args) throws PssInternalException
  {
  // Three modes. Exactly two arguments with "debug" give canned input. Two or more with
  // "script-execute" give input built from -name=value arguments. Anything else uses the handler's
  // default construction. In debug mode an action with no canned entry, such as
  // ARGUMENT_WEBSPHERE, gets empty input.
  if (args.length==2 && args[1].equals("debug"))
   {
   LocalOsDetails os=new LocalOsDetails();
   String input="";     
   if (args[0].equals(ARGUMENT_WEBLOGIC_UNMANAGED_RUN))
    { 
    if (os.isWindowsMachine())
      input=STDIN_STARTUP_SCRIPT + " C:\\bea\\weblogic81\\samples\\domains\\medrec\\startMedRecServer.cmd\n" +
            STDIN_INSTANCE_NAME + " instance52\n";          
    else
    input=STDIN_STARTUP_SCRIPT + " /pif_nfs/usr/someuser/weblogic/poolsun5/weblogic81/samples/domains/medrec/startMedRecServer.sh\n" +
          STDIN_INSTANCE_NAME + " instance52\n";
    }         
   else if (args[0].equals(ARGUMENT_WEBLOGIC_MANAGED_RUN_CLI))
    {
       input="instance-name a\nj2ee-java-home\nweblogic-admin-user weblogic\nweblogic-admin-clear-password weblogic\nj2ee-type WebLogic\n";       
    }  
   else if (args[0].equals(ARGUMENT_RUN_INSTRUMENT))
    input="instance-name a\nj2ee-java-home\n";
   else if (args[0].equals(ARGUMENT_WEBLOGIC_UNMANAGED_DETECT))
    input="instance-name a\n";    
   else if (args[0].equals(ARGUMENT_WEBSPHERE_JVM_ARGUMENTS))
    input="instance-name a\n";
   else if (args[0].equals(ARGUMENT_WEBSPHERE_SECURITY_POLICY))
    input="instance-name a\n";
   else if (args[0].equals(ARGUMENT_WEBSPHERE_METRICS))
    input="instance-name a\n";
  
   debug("simluating stdin:\n" + input);   
   // The canned text becomes the handler's stream, so the chosen action reads exactly these "name
   // value" lines.
   return new ScriptInputHandler(new EnhancedString(input).getInputStream());
   }
  else if (args.length >= 2 && args[1].equals("script-execute"))
   {
   boolean isCommandValid=true;
   LocalOsDetails os=new LocalOsDetails();
   String extenstion;
   
   // The extension is used only in the usage text printed for invalid commands.
   if (os.isWindowsMachine())
    extenstion = ".bat";
   else
    extenstion = ".sh";
   
   String input="";     
   HashMap argumets = buildSetFromArgs(args);
   
   if (argumets == null)
   {
   	System.out.println("buildSetFromArgs is null");
   	isCommandValid=false;
   }
	   
   // The cluster form (script, version, cluster-name) is checked before the stand-alone form. If
   // both cluster-name and instance-name are given, the cluster form wins and the instance name is
   // set to the literal "Dummy".
   if (args[0].equals(ARGUMENT_WEBLOGIC_UNMANAGED_RUN))
   {
    String startupScript="";
    String instanceName="";
    String isCluster="";
    String wlVersion="";
    String clusterName="";
    if (isCommandValid)
    { 
		if (argumets.containsKey(DISPLAY_STARTUP_SCRIPT) && argumets.containsKey(DISPLAY_WL_VERSION) && argumets.containsKey(DISPLAY_CLUSTER_NAME))
		{
			startupScript = new String((String)argumets.get(DISPLAY_STARTUP_SCRIPT));          
			wlVersion = new String((String)argumets.get(DISPLAY_WL_VERSION));          
			clusterName = new String((String)argumets.get(DISPLAY_CLUSTER_NAME));          
			isCluster=new String("true");
			instanceName = new String("Dummy");
			isCommandValid=true;			
		}
		else if (argumets.containsKey(DISPLAY_STARTUP_SCRIPT) && argumets.containsKey(DISPLAY_WL_VERSION) && argumets.containsKey(DISPLAY_INSTANCE_NAME))
		{
			startupScript = new String((String)argumets.get(DISPLAY_STARTUP_SCRIPT));          
			wlVersion = new String((String)argumets.get(DISPLAY_WL_VERSION));          
			instanceName = new String((String)argumets.get(DISPLAY_INSTANCE_NAME));          
			clusterName = new String("Dummy");
			isCluster=new String("false");
			isCommandValid=true;			
		}
		else
			isCommandValid=false;

		if (isCommandValid)
		{
			// The startup script must already exist on disk. Otherwise the command counts as
			// invalid and the usage text is printed.
			File f = new File(startupScript);
			if (!f.exists())
			{
				System.out.println("Error: " + args[2] + " Does not exist");
				isCommandValid=false;
			}
		}

    }
	
	if (isCommandValid)
      {
      	// Example: "-weblogic-startup-script-path=/d/start.sh -weblogic-version=10.3
      	// -instance-name=i1" yields the lines "weblogic-startup-script-path /d/start.sh",
      	// "j2ee-version 10.3", "instance-name i1", "is-cluster false" and "CLUSTER-NAME Dummy".
      	// weblogicUnmanagedRun and CreateManagedArguments read them.
      	input=STDIN_STARTUP_SCRIPT + " " + startupScript + "\n" +
	   	      STDIN_WL_VERSION + " " + wlVersion + "\n" +
		      STDIN_INSTANCE_NAME + " " + instanceName + "\n" +
		      STDIN_IS_CLUSTER + " " + isCluster + "\n" +
		      STDIN_CLUSTER_NAME + " " + clusterName + "\n";
         debug("ARGUMENT_WEBLOGIC_UNMANAGED_RUN input:\n" + input);                  
      }
      else
	  {	  
		System.out.println("Invalid command. Use one of the following scripts instead:\n");

		System.out.println("Executing the script for a cluster node");
		System.out.println("\t" + ARGUMENT_WEBLOGIC_UNMANAGED_RUN + extenstion + " -" + DISPLAY_STARTUP_SCRIPT + "=<weblogic_startup_script_path> -" 
				                     + DISPLAY_WL_VERSION + "=<weblogic_version_e.g._10.3> -"
									 + DISPLAY_CLUSTER_NAME + "=<cluster_name>");
		
		System.out.println("\nExecuting the script for a stand-alone node");
		System.out.println("\t" + ARGUMENT_WEBLOGIC_UNMANAGED_RUN + extenstion + " -" + DISPLAY_STARTUP_SCRIPT + "=<weblogic_startup_script_path> -" 
				                     + DISPLAY_WL_VERSION + "=<weblogic_version_e.g._10.3> -"
									 + DISPLAY_INSTANCE_NAME + "=<instance_name>");

        // Ends the process from inside createInputHandler, so run() neither reports an error nor
        // calls done() for an invalid command.
        System.exit(0);
	  }
	   
    }
    else if (args[0].equals(ARGUMENT_WEBLOGIC_MANAGED_RUN_CLI))
    {
      String wlAdminUser="";
	  String password="";
	  String wlVersion="";
	  String wlJavaHome="";
	  String instanceName="";
	  String isCluster="";
	  String clusterName="";
	  String serverName="";
	  	  
	  // Here the stand-alone form (instance-name) is tried first, the reverse of the unmanaged-run
	  // order. Both forms need admin user, Java home, version and server name. The password is
	  // optional.
	  if (argumets.containsKey(DISPLAY_ADMIN_USER) && argumets.containsKey(DISPLAY_JAVA_HOME) && argumets.containsKey(DISPLAY_WL_VERSION) && argumets.containsKey(DISPLAY_INSTANCE_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	  {
		wlAdminUser = new String((String)argumets.get(DISPLAY_ADMIN_USER));
		if (argumets.containsKey(DISPLAY_ADMIN_PASSWORD))
			password = new String((String)argumets.get(DISPLAY_ADMIN_PASSWORD));
		wlVersion = new String((String)argumets.get(DISPLAY_WL_VERSION));
		wlJavaHome = new String((String)argumets.get(DISPLAY_JAVA_HOME));
		instanceName = new String((String)argumets.get(DISPLAY_INSTANCE_NAME));
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("false");
		clusterName = new String("Dummy");
		isCommandValid=true;			
	  }
	  else if (argumets.containsKey(DISPLAY_ADMIN_USER) && argumets.containsKey(DISPLAY_JAVA_HOME) && argumets.containsKey(DISPLAY_WL_VERSION) && argumets.containsKey(DISPLAY_CLUSTER_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	  {
		wlAdminUser = new String((String)argumets.get(DISPLAY_ADMIN_USER));
		if (argumets.containsKey(DISPLAY_ADMIN_PASSWORD))
			password = new String((String)argumets.get(DISPLAY_ADMIN_PASSWORD));
		wlVersion = new String((String)argumets.get(DISPLAY_WL_VERSION));
		wlJavaHome = new String((String)argumets.get(DISPLAY_JAVA_HOME));
		instanceName = new String("Dummy");
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("true");
		clusterName = new String((String)argumets.get(DISPLAY_CLUSTER_NAME));
		isCommandValid=true;			
	  }
	  else
	  	isCommandValid=false;

      if (isCommandValid)
      {
		  // When no password was passed, it is read from the console at this point, before any
		  // action runs.
		  if (password.equals(null) || password.equals(""))
		  {
			  PwdConsole pwdC = new PwdConsole();
			  password = pwdC.getPassword("Enter Weblogic Admin password");
		  }
       	  // The server name goes under J2EE-WEBLOGIC-SERVER, so weblogicManagedRunCli skips the
       	  // registry lookup. No admin URL line is written, so that method takes the URL from the
       	  // server process's command line.
       	  input=   STDIN_ADMIN_USER + " " + wlAdminUser + "\n" +
		           STDIN_ADMIN_PASSWORD + " " + password + "\n" +
	               STDIN_JAVA_HOME + " " + wlJavaHome + "\n" +
		           STDIN_INSTANCE_NAME + " " + instanceName + "\n" +
	               STDIN_WL_VERSION + " " + wlVersion + "\n" +
		           STDIN_IS_CLUSTER + " " + isCluster + "\n" +
		           STDIN_CLUSTER_NAME + " " + clusterName + "\n" +
				   STDIN_WL_SERVER_NAME + " " + serverName + "\n";
                 
         // mask the password before logging the input
         debug("ARGUMENT_WEBLOGIC_MANAGED_RUN_CLI input:\n" +
               new EnhancedString(input).replaceAll(STDIN_ADMIN_PASSWORD + " " + password + "\n",
                                                    STDIN_ADMIN_PASSWORD + " *****\n"));                  
       }
       else
	   {
		System.out.println("Invalid command. Use one of the following scripts instead:\n");
		System.out.println("Executing the script for a cluster node");
		System.out.println("\t" + ARGUMENT_WEBLOGIC_MANAGED_RUN_CLI + extenstion 
						     + " -" + DISPLAY_ADMIN_USER + "=<weblogic_admin_user> -"
						     + DISPLAY_JAVA_HOME + "=<java_home_path> -"
							 + DISPLAY_CLUSTER_NAME + "=<cluster_name> -"
							 + DISPLAY_WL_VERSION + "=<weblogic_version_e.g._10.3> -"
							 + DISPLAY_SERVER_NAME + "=<weblogic_server_name>");
		
		System.out.println("\nExecuting the script for a stand-alone node");
		System.out.println("\t" + ARGUMENT_WEBLOGIC_MANAGED_RUN_CLI + extenstion 
						    + " -" + DISPLAY_ADMIN_USER + "=<weblogic_admin_user> -"
						    + DISPLAY_JAVA_HOME + "=<java_home_path> -"
							+ DISPLAY_INSTANCE_NAME + "=<instance_name> -"
							+ DISPLAY_WL_VERSION + "=<weblogic_version_e.g._10.3> -"
							+ DISPLAY_SERVER_NAME + "=<weblogic_server_name>");
		
        System.exit(0);
	   }
    }          
    else if (args[0].equals(ARGUMENT_WEBSPHERE))
    {
      String instanceName="";
	  String isCluster="";
	  String clusterName="";
	  String serverName="";
	   
	   // All four WebSphere branches build the same four input lines. The stand-alone form is
	   // tried first, and the name not used is set to the literal "NULL". The text is echoed to
	   // standard output as well as traced.
	   if (argumets.containsKey(DISPLAY_INSTANCE_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	   {
		instanceName = new String((String)argumets.get(DISPLAY_INSTANCE_NAME));
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("false");
		clusterName = new String("NULL");
		isCommandValid=true;			
	   }
	   else if (argumets.containsKey(DISPLAY_CLUSTER_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	   {
		instanceName = new String("NULL");
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("true");
		clusterName = new String((String)argumets.get(DISPLAY_CLUSTER_NAME));
		isCommandValid=true;			
	   }
	   else
	  	isCommandValid=false;

      if (isCommandValid)
      {
       	  input = STDIN_INSTANCE_NAME + " " + instanceName + "\n" +
                  STDIN_IS_CLUSTER + " " + isCluster + "\n" +
                  STDIN_CLUSTER_NAME + " " + clusterName + "\n" +
				  STDIN_WS_SERVER_NAME + " " + serverName + "\n";  
         System.out.println("Overrriding input: " + input);                  
         // The trace label names the JVM-arguments action even though this branch serves the
         // combined ARGUMENT_WEBSPHERE action.
         debug("ARGUMENT_WEBSPHERE_JVM_ARGUMENTS input:\n" + input);                  
       }
       else
	   {
		System.out.println("Invalid command. Use one of the following scripts instead:\n");
		System.out.println("Executing the script for a cluster node");
		System.out.println("\t" + ARGUMENT_WEBSPHERE + extenstion + " -" + 
							 DISPLAY_CLUSTER_NAME + "=<cluster_name> -" +
								DISPLAY_SERVER_NAME + "=<websphere_server_name>");
		
		System.out.println("\nExecuting the script for a stand-alone node");
		System.out.println("\t" + ARGUMENT_WEBSPHERE + extenstion + " -" + 
							         DISPLAY_INSTANCE_NAME + "=<instance_name> -" +
								         DISPLAY_SERVER_NAME + "=<websphere_server_name>");
		
        System.exit(0);
	   }
    }
	else if (args[0].equals(ARGUMENT_WEBSPHERE_JVM_ARGUMENTS))
    {
      String instanceName="";
	  String isCluster="";
	  String clusterName="";
	  String serverName="";
	   
	   if (argumets.containsKey(DISPLAY_INSTANCE_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	   {
		instanceName = new String((String)argumets.get(DISPLAY_INSTANCE_NAME));
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("false");
		clusterName = new String("NULL");
		isCommandValid=true;			
	   }
	   else if (argumets.containsKey(DISPLAY_CLUSTER_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	   {
		instanceName = new String("NULL");
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("true");
		clusterName = new String((String)argumets.get(DISPLAY_CLUSTER_NAME));
		isCommandValid=true;			
	   }
	   else
	  	isCommandValid=false;

      if (isCommandValid)
      {
       	  input = STDIN_INSTANCE_NAME + " " + instanceName + "\n" +
                  STDIN_IS_CLUSTER + " " + isCluster + "\n" +
                  STDIN_CLUSTER_NAME + " " + clusterName + "\n" +
				  STDIN_WS_SERVER_NAME + " " + serverName + "\n";  
         System.out.println("Overrriding input: " + input);                  
         debug("ARGUMENT_WEBSPHERE_JVM_ARGUMENTS input:\n" + input);                  
       }
       else
	   {
		System.out.println("Invalid command. Use one of the following scripts instead:\n");
		System.out.println("Executing the script for a cluster node");
		System.out.println("\t" + ARGUMENT_WEBSPHERE_JVM_ARGUMENTS + extenstion + " -" + 
							 DISPLAY_CLUSTER_NAME + "=<cluster_name> -" +
								DISPLAY_SERVER_NAME + "<websphere_server_name>");
		
		System.out.println("\nExecuting the script for a stand-alone node");
		System.out.println("\t" + ARGUMENT_WEBSPHERE_JVM_ARGUMENTS + extenstion + " -" + 
							         DISPLAY_INSTANCE_NAME + "=<instance_name> -" +
								         DISPLAY_SERVER_NAME + "<websphere_server_name>");
		
        System.exit(0);
	   }
    }
	else if (args[0].equals(ARGUMENT_WEBSPHERE_SECURITY_POLICY))
    {
      String instanceName="";
	  String isCluster="";
	  String clusterName="";
	  String serverName="";
	   
	   if (argumets.containsKey(DISPLAY_INSTANCE_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	   {
		instanceName = new String((String)argumets.get(DISPLAY_INSTANCE_NAME));
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("false");
		clusterName = new String("NULL");
		isCommandValid=true;			
	   }
	   else if (argumets.containsKey(DISPLAY_CLUSTER_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	   {
		instanceName = new String("NULL");
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("true");
		clusterName = new String((String)argumets.get(DISPLAY_CLUSTER_NAME));
		isCommandValid=true;			
	   }
	   else
	  	isCommandValid=false;

      if (isCommandValid)
      {
       	  input = STDIN_INSTANCE_NAME + " " + instanceName + "\n" +
                  STDIN_IS_CLUSTER + " " + isCluster + "\n" +
                  STDIN_CLUSTER_NAME + " " + clusterName + "\n" +
				  STDIN_WS_SERVER_NAME + " " + serverName + "\n";  
         System.out.println("Overrriding input: " + input);                  
         debug("ARGUMENT_WEBSPHERE_SECURITY_POLICY input:\n" + input);                  
       }
       else
	   {
		System.out.println("Invalid command. Use one of the following scripts instead:\n");
		System.out.println("Executing the script for a cluster node");
		System.out.println("\t" + ARGUMENT_WEBSPHERE_SECURITY_POLICY + extenstion + " -" + 
							 DISPLAY_CLUSTER_NAME + "=<cluster_name> -" +
								DISPLAY_SERVER_NAME + "<websphere_server_name>");
		
		System.out.println("\nExecuting the script for a stand-alone node");
		System.out.println("\t" + ARGUMENT_WEBSPHERE_SECURITY_POLICY + extenstion + " -" + 
							         DISPLAY_INSTANCE_NAME + "=<instance_name> -" +
								         DISPLAY_SERVER_NAME + "<websphere_server_name>");
		
        System.exit(0);
	   }
    }
	else if (args[0].equals(ARGUMENT_WEBSPHERE_METRICS))
    {
      String instanceName="";
	  String isCluster="";
	  String clusterName="";
	  String serverName="";
	   
	   if (argumets.containsKey(DISPLAY_INSTANCE_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	   {
		instanceName = new String((String)argumets.get(DISPLAY_INSTANCE_NAME));
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("false");
		clusterName = new String("NULL");
		isCommandValid=true;			
	   }
	   else if (argumets.containsKey(DISPLAY_CLUSTER_NAME) && argumets.containsKey(DISPLAY_SERVER_NAME))
	   {
		instanceName = new String("NULL");
		serverName = new String((String)argumets.get(DISPLAY_SERVER_NAME));
		isCluster = new String("true");
		clusterName = new String((String)argumets.get(DISPLAY_CLUSTER_NAME));
		isCommandValid=true;			
	   }
	   else
	  	isCommandValid=false;

      if (isCommandValid)
      {
       	  input = STDIN_INSTANCE_NAME + " " + instanceName + "\n" +
                  STDIN_IS_CLUSTER + " " + isCluster + "\n" +
                  STDIN_CLUSTER_NAME + " " + clusterName + "\n" +
				  STDIN_WS_SERVER_NAME + " " + serverName + "\n";  
         System.out.println("Overrriding input: " + input);                  
         debug("ARGUMENT_WEBSPHERE_METRICS input:\n" + input);                  
       }
       else
	   {
		System.out.println("Invalid command. Use one of the following scripts instead:\n");
		System.out.println("Executing the script for a cluster node");
		System.out.println("\t" + ARGUMENT_WEBSPHERE_METRICS + extenstion + " -" + 
							 DISPLAY_CLUSTER_NAME + "=<cluster_name> -" +
								DISPLAY_SERVER_NAME + "<websphere_server_name>");
		
		System.out.println("\nExecuting the script for a stand-alone node");
		System.out.println("\t" + ARGUMENT_WEBSPHERE_METRICS + extenstion + " -" + 
							         DISPLAY_INSTANCE_NAME + "=<instance_name> -" +
								         DISPLAY_SERVER_NAME + "<websphere_server_name>");
		
        System.exit(0);
	   }
    }
	else 
   	{
        // An unknown first argument in script-execute mode ends the process here, so doWork's
        // invalid-argument error is never raised for it.
        System.out.println("Unknown usage");
	   	System.exit(0);
   	}
   
   // Every branch that reaches this point has either built input or exited, so the handler reads
   // the constructed lines.
   return new ScriptInputHandler(new EnhancedString(input).getInputStream());
   }
  else  
   return new ScriptInputHandler();    
  }
 
 /**
  * Same as the two-argument form with spaces left as they are.
  */
 private String getProductsJ2ee(boolean onlyI3Root)
  {
  return getProductsJ2ee(onlyI3Root,false);
  }
 
 private String getProductsJ2ee(boolean onlyI3Root,boolean replaceSpaces)
  {
  // Builds the path from the working folder. For example "/opt/i3" gives "/opt/i3/." then
  // "/opt/i3/" then "/opt/i3", and then "/opt/i3/products/j2ee". replaceSpaces turns each space
  // into "%20", which the WebSphere JVM arguments and server.xml classpath use. The process must
  // therefore start in the install root.
  LocalOsDetails os=new LocalOsDetails();   
  String path=new File(".").getAbsolutePath();
  
  if (path.endsWith("."))
  path=path.substring(0,path.length()-1);

  if (path.endsWith(os.getPathSeparator()))
  path=path.substring(0,path.length()-1);
 
   if (!onlyI3Root)
   path=path + os.getPathSeparator() + "products" + os.getPathSeparator() + "j2ee";
   
   if (replaceSpaces)
   path=new EnhancedString(path).replaceAll(" ","%20");
      
  return path;  
 }

 private Map getProcesses() throws PssInternalException
  {
  debug("getting processes starting");  
  // Processes are keyed by a Long pid, as the lookup in getMandatoryParent shows. The values are
  // InterfaceOsProcess objects.
  Map processes=new OsProcessesByAd().getProcesses();  
  debug("getting processes done"); 
  return processes; 
  }
 
 private void weblogicManagedRunCli() throws PssInternalException
   {
   // Admin user, password, Java home and instance name are read as mandatory. Server name and
   // admin URL are optional and, when empty or "<>", are derived from the registry or the live
   // process, so the WebLogic server must be running.
   String user=m_input.getParameterValue(STDIN_ADMIN_USER,true);
   String password=m_input.getParameterValue(STDIN_ADMIN_PASSWORD,true);
   String javaHome=m_input.getParameterValue(STDIN_JAVA_HOME,true);
   String instanceName=m_input.getParameterValue(STDIN_INSTANCE_NAME,true);
   String serverName = m_input.getParameterValue(STDIN_WL_SERVER_NAME,false);
   String weblogicServer=serverName;   
   
   if (serverName == null || serverName.length() == 0 || serverName.equals("<>") || serverName.equals(""))
   	 	weblogicServer = getWeblogicServerFromRegistry(instanceName);

   Map processes=getProcesses();
   InterfaceOsProcess process=getWeblogicProcess(weblogicServer,processes.values());
   
   if (process==null)
    reportError(4158,
                      "failed locating process", new String[]{"server",weblogicServer});
  
   // The root, admin URL and Java home all come from the same process found by its -Dweblogic.Name
   // option.
   String weblogicRoot=getWebLogicRoot(process,weblogicServer);
   String adminUrl=m_input.getParameterValue(STDIN_ADMIN_URL,false);
   
   if (adminUrl == null || adminUrl.length() == 0 || adminUrl.equals("<>") || adminUrl.equals(""))
   	   adminUrl=getAdminUrl(process,weblogicServer);   

   if (new EnhancedString(javaHome).isEmptyOrNull())
    javaHome=getJavaHome(process,weblogicServer,true);
   
   adminUrl=new EnhancedString(adminUrl).replaceAll("http:","t3:");   
   
   // A GET lists the ServerStart MBeans. This server's current Arguments and MBean name are parsed
   // from that one output, and the new list is built by stripping old entries and appending fresh
   // ones.
   String getResult=webLogicManagedRunGetCli(weblogicRoot,javaHome,user,password,adminUrl,weblogicServer);
   String currentArguments=managedRunGetCurrentArguments(getResult,weblogicServer);
   String mbeanName=managedRunGetMbeanName(getResult,weblogicServer);   
   String newArguments=managedRunUpdateArguments(currentArguments,instanceName);

   // A plain string comparison. The SET call is skipped only when stripping and re-appending
   // reproduces the current text exactly.
   if (newArguments.equals(currentArguments))
    {
    debug("arguments already up to date");
    return;   
    }      
   
   managedRunSetArguments(weblogicRoot,javaHome,user,password,adminUrl,weblogicServer,newArguments,mbeanName);      
   debug("update complete");
   }
 
 private void websphereHandleJvmArguments() throws PssInternalException
   {	 
   // The server name comes from input or, when empty or "<>", from the registry. The root comes
   // from the running process, so the WebSphere server must be running.
   String instanceName=m_input.getParameterValue(STDIN_INSTANCE_NAME,true);
   String serverName = m_input.getParameterValue(STDIN_WS_SERVER_NAME,false);
   String websphereServer = serverName;
   
   if (serverName == null || serverName.length() == 0 || serverName.equals("<>") || serverName.equals(""))
   	websphereServer = getWebsphereServerFromRegistry(instanceName); 
   
   String websphereRoot=getWebsphereRoot(websphereServer);
   
   String currentJvmArguments=websphereGetCurrentJvmArguments(websphereServer,websphereRoot);
   String argumentsToAdd=websphereGetJvmArgumentsRequired(instanceName);
   
   // The whole required block is tested as one substring. If any part differs, such as a moved
   // install path, the full block is appended again next to older entries.
   if (contains(currentJvmArguments,argumentsToAdd))
    {
    debug("arguments already up to date");
    return;   
    }      
    
   // argumentsToAdd starts with a space, which separates it from existing text. trim drops that
   // space when there were no current arguments.
   String newArguments=currentJvmArguments + argumentsToAdd;
   newArguments=newArguments.trim();      
   
   websphereUpdateJvmArguments(websphereServer,websphereRoot,newArguments);      
   debug("update complete");
   }
 
 private void websphereHandleSecurity() throws PssInternalException
 {
	  String instanceName=m_input.getParameterValue(STDIN_INSTANCE_NAME,true);
      String serverName = m_input.getParameterValue(STDIN_WS_SERVER_NAME,false);
	  String websphereServer = serverName;
	  
	  // As in websphereHandleJvmArguments, an unset, empty or "<>" server name is taken from the
	  // registry.
	  if (serverName == null || serverName.length() == 0 || serverName.equals("<>") || serverName.equals(""))
		websphereServer = getWebsphereServerFromRegistry(instanceName); 
	
	  // The root is found from the running process, and the policy file is expected at
	  // <root>/properties/server.policy. It must exist (else 4173) and be both readable and
	  // writable (else 4174) before it is changed.
	  String websphereRoot=getWebsphereRoot(websphereServer);
	  
	  LocalOsDetails os=new LocalOsDetails();
	  
	  String securityFilePath= websphereRoot + os.getPathSeparator() + "properties" + os.getPathSeparator() + "server.policy";
	  
	   
	  File securityFile=new File(securityFilePath);
	  
	  if (!securityFile.exists())
	   reportError(4173, "security file missing", new String[] {"path", securityFilePath}); 

	   if (!securityFile.canRead() || !securityFile.canWrite())
	   reportError(4174, "security file permissions problem", new String[] {"path", securityFilePath}); 
	   
	  websphereHandleSecurityUpdateFile(securityFilePath);
	  
	  debug("security complete");
 }
 
 
 private void websphereHandleMetrics() throws PssInternalException
 {
	  String instanceName=m_input.getParameterValue(STDIN_INSTANCE_NAME,true);
      String serverName = m_input.getParameterValue(STDIN_WS_SERVER_NAME,false); 
	  String websphereServer = serverName;
	  
	  if (serverName == null || serverName.length() == 0 || serverName.equals("<>") || serverName.equals(""))
		websphereServer = getWebsphereServerFromRegistry(instanceName);
	  
	  Map processes=getProcesses();	  
	  // Passing mandatory=true makes a missing process throw 4169 rather than return null, so
	  // process is non-null below.
	  InterfaceOsProcess process=getWebsphereProcess(websphereServer,processes.values(),true);
      File file=getWebsphereServicesFile(process.getCommandLine());

	   if (!file.canRead() || !file.canWrite())
	   reportError(4176, "security file permissions problem", new String[] {"path", file.getAbsolutePath()});
       
       websphereHandleMetricsFile(file);
       
      debug("metrics complete"); 
 }
 

 private void websphereHandleMetricsFile(File file) throws PssInternalException
 {
 // If any direct customServices child already has displayName "PreciseMetricPluginLoader", the
 // file is left untouched. Otherwise a new element is inserted as raw text into the re-printed
 // document.
 Element data=new XmlBuilder(file).getRoot();
 Iterator i=XmlUtility.getChildren(data,"customServices").iterator();
  
  while(i.hasNext())
   {
   Element e=(Element)i.next();
   
   if (e.getAttributeValue("displayName").equals("PreciseMetricPluginLoader"))
    {
    debug("already updated");
    return;
    }
  }
 
 String sep=new LocalOsDetails().getPathSeparator();  
 String j2eeHome=getProductsJ2ee(false,true);
 
 // The element carries the same fixed xmi:id text on every run. The check above keeps it from
 // being added twice. Its classpath uses the %20-encoded products/j2ee path.
 String dataToAdd="\n  <customServices xmi:id=\"CustomService_1270537851554\" enable=\"true\" " +
 		"classname=\"com.sydalia.javaperf.extensions.websphere.PreciseMetricPluginLoader\" " +
 		"displayName=\"PreciseMetricPluginLoader\" " +
 		"classpath=\"" + j2eeHome + sep + "lib" + sep + "indepthmetric.jar\"/>\n";
 
 String allData=new XmlPrinter(data).toString();
 // Inserts before the last "</", which is the root's closing tag. For example
 // "...<a/></process:Server>" becomes "...<a/>" plus the new element plus "</process:Server>".
 // Untouched parts are rewritten in XmlPrinter's format.
 int position=allData.lastIndexOf("</");
 String prefix=allData.substring(0,position);
 String suffix=allData.substring(position);
 
 allData=prefix + dataToAdd + suffix;
 
 
 String backupFile=file.getAbsolutePath() + "_backup_" +
                   new EnhancedTime().getTimeForFileName();
  
  // A timestamped copy of the original is made before the rewrite, so the old file can be
  // restored.
  new LocalFilesUtility().copyFile(file.getAbsolutePath(),backupFile,false);
  new EnhancedFile(file).createWithData(allData);   
 }
 
 private File getWebsphereServicesFile(String commandLine) throws PssInternalException
 {
  // Reads the four tokens after the WebSphere class name. For example "...
  // com.ibm.ws.runtime.WsServer /was/config c1 n1 srv1" yields
  // "/was/config/cells/c1/nodes/n1/servers/srv1/server.xml".
  int position=commandLine.indexOf(WEBSPHERE_INFIX);
  String arguments=commandLine.substring(position + WEBSPHERE_INFIX.length());
  
  int i=0;
  // i++ passes skip counts 0, 1, 2 and 3. Each call re-scans from the start of arguments. Only the
  // server name may be the final token with no separator after it, hence isLast=true for it alone.
  String configFolder=getFirstArgument(i++,arguments,false);
  String cellName=getFirstArgument(i++,arguments,false);
  String nodeName=getFirstArgument(i++,arguments,false);
  String serverName=getFirstArgument(i++,arguments,true);
  
  if (configFolder==null || cellName==null || nodeName==null || serverName==null)
   reportError(4175, "unable to locate server.xml", new String[0]);
  
  String sep=new LocalOsDetails().getPathSeparator();
  
  String path=configFolder + sep +
              "cells" + sep +
              cellName + sep +
              "nodes" + sep +
              nodeName + sep +
              "servers" + sep +
              serverName + sep + "server.xml";
  
  debug("server xml should be in " + path);
  
  File file=new File(path);
  
  if (!file.exists())
   reportError(4905, "unable to locate server.xml", new String[0]);
  
  return file;
 }
 
 private void websphereHandleSecurityUpdateFile(String securityFilePath) throws PssInternalException
 {
 // Backslashes become forward slashes, so "C:\i3" yields the codeBase "file:C:/i3/-". In Java
 // policy syntax "/-" covers every file below that folder, and AllPermission is granted to all of
 // them.
 String i3Root=getProductsJ2ee(true);
 i3Root=new EnhancedString(i3Root).replaceAll("\\","/");
 
 String data=new EnhancedFile(securityFilePath).getAllData();
  
 String dataToAdd="grant codeBase \"file:" + i3Root + "/-\" {\n" +
                  "  permission java.security.AllPermission;\n" +
                  "};";
  
 // Requires the exact grant text, newlines included. A file already holding the grant in other
 // formatting gets a second one.
 if (contains(data,dataToAdd))
  {
  debug("already updated");
  return;
  }

 String backupFile=securityFilePath + "_backup_" +
                   new EnhancedTime().getTimeForFileName();  
  new LocalFilesUtility().copyFile(securityFilePath,backupFile);
  // Appends after the existing content, once the timestamped backup has been copied.
  new EnhancedFile(securityFilePath).createWithData(data + "\n" + dataToAdd + "\n");
  
 }
 
 private void websphereUpdateJvmArguments(String websphereServer,String websphereRoot,String newArguments) throws PssInternalException
 {
 // Two jacl lines: modify genericJvmArguments on the server's JavaVirtualMachine object, then
 // save. newArguments sits inside double quotes, so a double quote within it would end the value
 // early. The script is run from a file (useFile=true).
 String command="$AdminConfig modify " + 
                "[$AdminConfig getid /Server:" + websphereServer + "/JavaProcessDef:/JavaVirtualMachine:/] " + 
                "{{genericJvmArguments \"" + newArguments + "\"}}\n";
 command=command + "$AdminConfig save";
                
 websphereRunCli(websphereRoot,command,true);
 }
 
 private String websphereGetJvmArgumentsRequired(String instanceName) throws PssInternalException
 {
 // is-cluster is mandatory and compared case-insensitively. Any value other than "true" selects
 // the instance name as folder.
 String isCluster=m_input.getParameterValue(STDIN_IS_CLUSTER,true);
 String clusterName=m_input.getParameterValue(STDIN_CLUSTER_NAME,false);
 String j2eeFolder=null;
 String isClusteredArg=null;
 
 if ("true".equalsIgnoreCase(isCluster)) 
  {
  j2eeFolder=clusterName;
  isClusteredArg = " -DisClustered=true";
  }
 else
  {
  j2eeFolder=instanceName;
  isClusteredArg = " -DisClustered=false";
  }
 
 
 LocalOsDetails os=new LocalOsDetails();
 String sep=os.getPathSeparator();  
 String j2eeHome=getProductsJ2ee(false,true);
 
 // Example with home "/opt/i3/products/j2ee" and instance "i1": "
 // -Xbootclasspath/p:/opt/i3/products/j2ee/etc/apl/jvms/java-vm-i1/lib/rt.jar", then the
 // indepthj2eeboot.jar and classes entries, then "
 // -Dindepth.j2ee.server=/opt/i3/products/j2ee/config/i1 -DisClustered=false" and the ORB
 // initializer property.
 String argumentsToAdd=" -Xbootclasspath/p:" + j2eeHome + sep + "etc" +
 		                                     sep + "apl" +
 		                                     sep + "jvms" +
 		                                     sep + "java-vm-" + j2eeFolder + sep + "lib" +
 		                                     sep + "rt.jar";
 
 argumentsToAdd=argumentsToAdd + " -Xbootclasspath/p:" + j2eeHome + sep + "lib" + sep + "indepthj2eeboot.jar";
 argumentsToAdd=argumentsToAdd + " -Xbootclasspath/p:" + j2eeHome + sep + "classes";
 argumentsToAdd=argumentsToAdd + " -Dindepth.j2ee.server=" + j2eeHome + sep + "config" + sep + j2eeFolder;
 argumentsToAdd=argumentsToAdd + isClusteredArg;

 argumentsToAdd=argumentsToAdd + " -Dorg.omg.PortableInterceptor.ORBInitializerClass.com.precise.javaperf.lib.smartlink.PreciseSmartlinkORBInitializer";
 
 return argumentsToAdd;
 }

 
 
 private String websphereGetCurrentJvmArguments(String websphereServer,String websphereRoot) throws PssInternalException
 {
 String command="$AdminConfig showAttribute" + 
                " [$AdminConfig getid /Server:" + websphereServer + 
                "/JavaProcessDef:/JavaVirtualMachine:/] " + 
                "genericJvmArguments";
 
 // Runs with -c. The output is already trimmed by websphereRunCli, so a trailing newline cannot
 // leave an empty last line.
 String result=websphereRunCli(websphereRoot,command,false); 
 
 // if it is a multiple lines result then extract last line
 int position=result.lastIndexOf("\n");
 
 if (position!=-1)
 result=result.substring(position+1);

final String connectedMarker="connected to";
String arguments=result.trim();
 
 // only the connection banner came back, so there are no arguments
 if((EnhancedString.lower(arguments)).indexOf(connectedMarker) != -1)
 {
	return "";
 }
 
 debug("current arguments are:" + arguments);
 
 return arguments;
 }
 
 private String websphereRunCli(String websphereRoot,String cliCommandArgument,boolean useFile) throws PssInternalException
 {	  
  LocalOsDetails os=new LocalOsDetails();
  
  // Double quotes on Windows, single quotes elsewhere, so the shell passes a path or command
  // containing spaces as one argument.
  String brackets = os.isWindowsMachine() ? "\"" : "'";
  String commandLine;
  
   if (useFile)
   {
    // A fixed file name under the temp folder, so each call overwrites the previous script.
    String scriptFile=getTempFolder() + "websphere_script.txt";
    new EnhancedFile(scriptFile).createWithData(cliCommandArgument);
    
    commandLine=
    "." + os.getPathSeparator() + "wsadmin." + os.getScriptExtension() + 
    " -f " + brackets + scriptFile + brackets + 
    " -lang jacl";    
   }
  else
   {
   commandLine=
   "." + os.getPathSeparator() + "wsadmin." + os.getScriptExtension() + 
   " -lang jacl" +
   " -c " + brackets + cliCommandArgument + brackets;
   }
  
  Command command=new CommandDynamicBufferStdHandles(commandLine);
  
  // The command line uses a relative "./wsadmin.<ext>", so it only resolves with the working
  // folder set to <root>/bin. The check below stops with 4172 before anything is launched if that
  // file is missing or unreadable.
  String workingFolder=websphereRoot + os.getPathSeparator() + "bin";
  String fullPathToCli=workingFolder + os.getPathSeparator() + "wsadmin." + os.getScriptExtension();
  
  if  (!new File(fullPathToCli).exists() || !new File(fullPathToCli).canRead())
   reportError(4172,
               "missing cli or permissions",
               new String[] {"cli", fullPathToCli}); 
   
  command.setWorkingFolder(workingFolder);  
  command.run();
  
  String result=command.getAllResult();
  
  debug("running in working folder:" + workingFolder + "\nresult from:\n" + commandLine + "\nCLI arguments are:\n" + cliCommandArgument + "\nresult is:\n" + result);
  
  // A case-sensitive test. Any output containing "Exception" or "Invalid" counts as failure and is
  // attached to error 4171 together with the command line.
  if (contains(result,"Exception") || contains(result, "Invalid"))
    reportError(4171,
                "cli failed", new String[] {"command",commandLine,
                                                   "result",result});   

  return result.trim();  
 }
 

 private void runInstrument() throws PssInternalException
 {
 // type, Java home, instance name and is-cluster are required. Cluster name is optional but is
 // used as the folder name whenever is-cluster is "true".
 String type=m_input.getParameterValue(STDIN_TYPE,true);
 String javaHome=m_input.getParameterValue(STDIN_JAVA_HOME,true);
 String instanceName=m_input.getParameterValue(STDIN_INSTANCE_NAME,true);
 String clusterName=m_input.getParameterValue(STDIN_CLUSTER_NAME,false);
 String isCluster=m_input.getParameterValue(STDIN_IS_CLUSTER,true); 
 
 // With no Java home given, WebLogic is tried from the java command path and then from tools.jar
 // on the classpath. WebSphere uses the command path only (useRtJar=false). Any other type fails
 // with 4167.
 if (new EnhancedString(javaHome).isEmptyOrNull())
  {
  if (type.equalsIgnoreCase("weblogic"))
   {   
   String weblogicServer=getWeblogicServerFromRegistry(instanceName);
   Map processes=getProcesses();
   InterfaceOsProcess process=getWeblogicProcess(weblogicServer,processes.values());
   
   if (process==null)
    reportError(4158,
                       "failed locating process", new String[]{"server",weblogicServer});
     
   javaHome=getJavaHome(process,weblogicServer,true);
   }  
   else if (type.equalsIgnoreCase("websphere"))
   {   
   String websphere=getWebsphereServerFromRegistry(instanceName);  
   Map processes=getProcesses();
   InterfaceOsProcess process=getWebsphereProcess(websphere,processes.values(),true);
   javaHome=getJavaHome(process,websphere,false);   
   }    
  else
   reportError(4167, "java home was not provided", null);
  }
  
  
  // if is_cluster is true, instance name will be the cluster name
  String j2eeInstaceFolderName="true".equalsIgnoreCase(isCluster) ? clusterName : instanceName;
    
  // apladmin modrt receives the folder name as --jvm-id, so it matches the java-vm-<folder> and
  // config/<folder> paths built elsewhere.
  managedRunInvokeModifyRt(j2eeInstaceFolderName,javaHome);    
  debug("instrument complete");
 }  
 
 private String getJavaHome(InterfaceOsProcess process,String server,boolean useRtJar) throws PssInternalException
  { 
  // The executable path is tried first. The tools.jar classpath entry is consulted only when
  // allowed, and null from both gives error 4161.
  String home=getJavaHomeFromCommand(process);
  
  if (home==null && useRtJar)
   home=getJavaHomeFromJar(process);

  if (home==null)
   reportError(4161,
               "failed locating java home", new String[]{"server",server});  
  
  debug("java home is: " + home);        
  return home;                
  }
 
 private String getJavaHomeFromJar(InterfaceOsProcess process)
 {
 LocalOsDetails os=new LocalOsDetails();
 String arguments=process.getCommandLine();
 // The pattern ends with the jars separator, so tools.jar must be followed by another classpath
 // entry. For example, with a ':' separator, "/a.jar:/jdk/lib/tools.jar:/b.jar" gives "/jdk": the
 // text between the ':' before "/jdk" and "/lib/tools.jar:".
 String jar=os.getPathSeparator() + "lib" + 
            os.getPathSeparator() + "tools.jar" +
            os.getJarsSeparator();
 int endPosition=arguments.indexOf(jar);
 
 if (endPosition==-1) 
  return null;
 
 int startPosition=arguments.lastIndexOf(os.getJarsSeparator(),endPosition);
 String home=arguments.substring(startPosition+1,endPosition); 
 
 return home;
 }
 
 private String getJavaHomeFromCommand(InterfaceOsProcess process)
 {     
   // Forward-slash paths are tried first. On Windows the first call also falls back to "\java.exe
   // ", so the backslash call matters mainly for "\java " without an extension.
   String home=getJavaHomeFromCommand(process,"/");
  
 if (home==null)
  home=getJavaHomeFromCommand(process,"\\");
  
 return home; 
 }
 
 private String getJavaHomeFromCommand(InterfaceOsProcess process,String slash)
 {
 String arguments=process.getCommandLine();
 String java=slash + "java ";
 int endPosition=arguments.indexOf(java);
 
 if (endPosition==-1 && new LocalOsDetails().isWindowsMachine())
  {
  java="\\java.exe ";
  endPosition=arguments.indexOf(java);
  }
 
 if (endPosition==-1) 
  return null;
 
 // Takes all text before the java executable and cuts before the last "bin". For example
 // "/opt/jdk/bin/java -Dx" gives "/opt/jdk/bin", and cutting one character before "bin" gives
 // "/opt/jdk". The executable must therefore come first on the command line, unquoted.
 String home=arguments.substring(0,endPosition);
 endPosition=home.lastIndexOf("bin");
 home=home.substring(0,endPosition-1); 
 
 return home; 
 }  
 
 private String getAdminUrl(InterfaceOsProcess process,String weblogicServer) throws PssInternalException
 {     
 String arguments=process.getCommandLine();
 String prefix="-Dweblogic.management.server=";
 
 int startPosition=arguments.indexOf(prefix);
 
 if (startPosition==-1)
  reportError(4159,
             "failed locating url", new String[]{"server",weblogicServer});
 
 startPosition+=prefix.length();
 
 int quotesPosition=arguments.indexOf("\"",startPosition);
 int spacePosition=arguments.indexOf(" ",startPosition);
 int endPosition=arguments.length();
 
 if (quotesPosition!=-1 && quotesPosition < endPosition)
  endPosition=quotesPosition;

 if (spacePosition!=-1 && spacePosition < endPosition)
  endPosition=spacePosition;  
  
 String url=arguments.substring(startPosition,endPosition); 
 
 debug("url is: " + url);
 
 return url;
 }
  
 private String getWebLogicRoot(InterfaceOsProcess process,String weblogicServer) throws PssInternalException
  {
  // Classpath and -Dplatform.home are tried first, then a search upward from the process's working
  // folder. Error 4160 is raised only when both give null.
  String root=getWebLogicRootByCommandLine(process,weblogicServer);
  
  if (root==null)
   root=getWebLogicRootByWorkingFolder(process,weblogicServer);
  
  if (root==null)
   reportError(4160,
               "failed locating weblogic root", new String[]{"server",weblogicServer});
   
  debug("weblogic root is: " + root);
  return root;
  }
 
 private String getWebsphereRoot(String websphereServer) throws PssInternalException
 {
  // Lists processes afresh on every call, so the combined WebSphere action scans processes several
  // times.
  Map processes=getProcesses();
  InterfaceOsProcess process=getWebsphereProcess(websphereServer,processes.values(),true);
  String websphereRoot=getWebsphereRoot(process,websphereServer);
 
  return websphereRoot;
 }
 
 private String getWebsphereRoot(InterfaceOsProcess process,String websphereServer) throws PssInternalException
 {
  // The root comes from the config folder on the command line when possible, otherwise from the
  // working folder. Each candidate must contain a bin subfolder.
  String root=getWebsphereRootByCommandLine(process,websphereServer);
  
  if (root==null)
   root=getWebsphereRootByWorkingFolder(process,websphereServer);
  
  if (root==null)
   reportError(4170,
               "failed locating weblogic root", new String[]{"server",websphereServer});
   
  debug("websphere root is: " + root);
  return root;   
 }
 
 private String getWebLogicRootByWorkingFolder(InterfaceOsProcess process,String weblogicServer) throws PssInternalException
 {     
  LocalOsDetails os=new LocalOsDetails();  
  String workingFolder=process.getWorkingFolder();
   
  if (new EnhancedString(workingFolder).isEmptyOrNull())
   return null;
  
  String jar=os.getPathSeparator() + "server" + 
             os.getPathSeparator() + "lib" + 
             os.getPathSeparator() + "weblogic.jar";
  
  // Walks upward from the working folder until <dir>/server/lib/weblogic.jar exists. For example
  // "/bea/wl/samples/domains/d" is checked at d, domains and samples, then found at "/bea/wl".
  // getParent returns null above the filesystem root, which ends the loop.
  String root=workingFolder;
  
  do
   {      
   String path=root + os.getPathSeparator() + jar;
   
   debug("checking weblogic jar in " + path);
   
   if (new File(path).exists())
    return root;
   
   root=new File(root).getParent();  
   }   
  while(root!=null);
   
  return null;
 }
 
 private String getWebsphereRootByWorkingFolder(InterfaceOsProcess process, String websphereServer) throws PssInternalException
 {     
  String root=process.getWorkingFolder();
   
  if (new EnhancedString(root).isEmptyOrNull())
   return null;
  
  // No upward search here: the working folder itself must contain bin.
  if (!new File(root + "/bin").exists())
   return null;
  
   return root;
 }
 
 private String getWebLogicRootByCommandLine(InterfaceOsProcess process,String weblogicServer) throws PssInternalException
 {     
   LocalOsDetails os=new LocalOsDetails();
   String arguments=process.getCommandLine();
   String jar=os.getPathSeparator() + "server" + 
              os.getPathSeparator() + "lib" + 
              os.getPathSeparator() + "weblogic.jar";
   int endPosition=arguments.indexOf(jar);
   
   if (endPosition==-1) 
   {    
    // Fallback when weblogic.jar is not on the classpath: the value of -Dplatform.home= up to the
    // next " -D". If no -D option follows, the result is null.
    String tmpStr="-Dplatform.home=";
    int Position=arguments.indexOf(tmpStr);
	
	if (Position==-1) 
		return null;	
		
	String root=arguments.substring(Position + tmpStr.length());
	
	Position = root.indexOf(" -D"); 
	
	if (Position == -1)
	return null;
	
	root=root.substring(0,Position);
	
	return root; 
   }
  
   // Adding one moves past the separator, and -1 (no separator before) becomes 0. For example,
   // with ':', "-cp /x.jar:/bea/wl/server/lib/weblogic.jar" gives "/bea/wl".
   int startPosition=arguments.lastIndexOf(os.getJarsSeparator(),endPosition)+1;
   String root=arguments.substring(startPosition,endPosition); 

   return root; 
 }
 
 private String getWebsphereRootByCommandLine(InterfaceOsProcess process,String websphereServer) throws PssInternalException
 {   
  int position=process.getCommandLine().indexOf(WEBSPHERE_INFIX);
  
  if (position==-1) 
    return null;    
    
  String arguments=process.getCommandLine().substring(position + WEBSPHERE_INFIX.length()).trim();  
  // The first token after the class name is the config folder and its parent is taken as the root.
  // For example "/was/profiles/p1/config" gives "/was/profiles/p1", provided its bin exists.
  String config=arguments.substring(0,arguments.indexOf(" "));
  
  config = config.trim();

  debug("config folder is: " + config);  
  
  if (!new File(config).exists())
    return null; 
  
  String root=new File(config).getParent();
  
  if (!new File(root + "/bin").exists())
    return null;

  return root;
 }
 
 private String managedRunGetMbeanName(String result,String weblogicServer) throws PssInternalException
 {
  // ServerStart entries may list Server and Type in either order, so both forms are searched, in
  // this order. For example server "s1" matches "s1,Server=s1,Type=ServerStart" or
  // "s1,Type=ServerStart,Server=s1".
  String serverEntryStart=weblogicServer + ",Server=" + weblogicServer + ",Type=ServerStart";
  String serverEntryStart2=weblogicServer + ",Type=ServerStart,Server=" + weblogicServer;
  
  int serverPosition=result.indexOf(serverEntryStart);
  
  if (serverPosition==-1)
   {
   serverPosition=result.indexOf(serverEntryStart2);
   
   if (serverPosition==-1)
    reportError(4157,
                "cannot find server in weblogic", new String[]{"server",weblogicServer});
   }   
  // The MBean name is the quoted span around the match, from the last quote before it to the next
  // quote after. For example "d:Name=s1,Server=s1,Type=ServerStart" is returned without its
  // quotes.
  int mbeanStartPosition=result.lastIndexOf("\"",serverPosition);
  
  if (mbeanStartPosition==-1)
   reportErrorInternal("failed locating mbean start in WebLogic CLI result");
            
  int mbeanEndPosition=result.indexOf("\"",serverPosition);
  
  if (mbeanEndPosition==-1)
   reportErrorInternal("failed locating mbean end in WebLogic CLI result");
  
  String mbean=result.substring(mbeanStartPosition+1,mbeanEndPosition);
  
  debug("mbean is:" + mbean + ".");
    
  return mbean;          
 }
 
 private String managedRunGetCurrentArguments(String result,String weblogicServer) throws PssInternalException
 {
  String serverEntryStart=weblogicServer + ",Server=" + weblogicServer + ",Type=ServerStart";
  String serverEntryStart2=weblogicServer + ",Type=ServerStart,Server=" + weblogicServer;

  	  
  int serverPosition=result.indexOf(serverEntryStart);
  
  if (serverPosition==-1)
   {
   serverPosition=result.indexOf(serverEntryStart2);
   
   if (serverPosition==-1)
    reportError(4157,
                "cannot find server in weblogic", new String[]{"server",weblogicServer});
   }   
  
  String argumentsPrefix="{Arguments=";
  
  // Takes the first "{Arguments=" after this server's entry and reads to the next "}". For example
  // "{Arguments=-Xmx512m -Dx=1}" gives "-Xmx512m -Dx=1", so an argument containing "}" would be
  // cut there.
  int argumentsPosition=result.indexOf(argumentsPrefix,serverPosition);
  
  if (argumentsPosition==-1)
   reportErrorInternal("failed locating Arguments in WebLogic CLI result");
  
  String arguments=result.substring(argumentsPosition + argumentsPrefix.length());
  arguments=arguments.substring(0,arguments.indexOf("}"));
  
  debug("current arguments are:" + arguments + ".");
  
  return arguments;
 }
 
 
 private void managedRunSetArguments(String weblogicRoot,String javaHome,String user,
                            String password,String adminUrl,String weblogicServer,
                            String newArguments,String mbeanName) throws PssInternalException
 {
 LocalOsDetails os=new LocalOsDetails();
 // The quoting applies in the generated script's shell, because weblogicManagedRunInvokeCli writes
 // this command into a script file and runs it.
 String brackets = os.isWindowsMachine() ? "\"" : "'";
 String clieCommand="SET -mbean " + mbeanName + " -property Arguments " + brackets + newArguments + brackets;
 weblogicManagedRunInvokeCli(weblogicRoot,javaHome,user,password,adminUrl,clieCommand,weblogicServer);
 }
 
 private String getJavaAgentPath(LocalOsDetails os,String productsJ2ee)
 {
 return productsJ2ee + os.getPathSeparator()+ "lib" + os.getPathSeparator() + "indepthj2ee-agent.jar";
 }
 
 private String getIndepthJ2eeServerPath(LocalOsDetails os,String productsJ2ee,String folderName)
 {
 return productsJ2ee + os.getPathSeparator() + "config" + os.getPathSeparator() + folderName;
 }
 
 private String surroundWithQuotePathWithSpace(LocalOsDetails os,String path)
 {
  // A path containing a space gets wrapped in double quotes. For example "C:\Program Files\x"
  // becomes "\"C:\Program Files\x\"".
  if (path.indexOf(' ') >= 0)
	return "\"" + path + "\"";
	
  return path;
  
 }
 
 private String CreateManagedArguments(String instanceName) throws PssInternalException
 {
 // Reads is-cluster and the version as mandatory. The cluster name is optional and becomes the
 // folder name when is-cluster is "true".
 String isCluster=m_input.getParameterValue(STDIN_IS_CLUSTER,true);
 String wl_version=m_input.getParameterValue(STDIN_WL_VERSION,true);
 String clusterName=m_input.getParameterValue(STDIN_CLUSTER_NAME,false);
 LocalOsDetails os=new LocalOsDetails();
 String productsJ2ee=getProductsJ2ee(false); // false - products/j2ee not i3
 
 String addArguments="";
 String folderName;
 String suffix;
 
 if ("true".equalsIgnoreCase(isCluster))
  {
  folderName=clusterName;
  suffix=" " + ADD_SET_IS_CLUSTERED + "=true";
  }
 else
  {
  folderName=instanceName;
  suffix=" " + ADD_SET_IS_CLUSTERED + "=false";
  }
 

 // A version without "8.1" anywhere in it, such as "10.3", gets the -javaagent form. Any version
 // containing "8.1" gets three -Xbootclasspath/p entries instead. Both forms end with
 // -Dindepth.j2ee.server=<products/j2ee>/config/<folder> and the -DisClustered flag, with no
 // leading space.
 if (wl_version.indexOf("8.1") == -1)
 {
 addArguments = "-javaagent:" + surroundWithQuotePathWithSpace(os,getJavaAgentPath(os,productsJ2ee)) + 
                                "=com.sydalia.javaperf.javaagent.agents.DefaultJavaAgent -Dindepth.j2ee.server=" + 
                                surroundWithQuotePathWithSpace(os,getIndepthJ2eeServerPath(os,productsJ2ee,folderName)) + 
                                suffix;
 }
 else
 {
 addArguments="-Xbootclasspath/p:" + surroundWithQuotePathWithSpace(os,productsJ2ee + os.getPathSeparator() + "etc" +
                                         os.getPathSeparator() + "apl" +
                                         os.getPathSeparator() + "jvms" +
                                         os.getPathSeparator() + "java-vm-" + folderName + os.getPathSeparator() +
                                         "lib" +
                                         os.getPathSeparator() + "rt.jar");

 addArguments=addArguments + " -Xbootclasspath/p:" + surroundWithQuotePathWithSpace(os,productsJ2ee + os.getPathSeparator() + "lib" +
                                         os.getPathSeparator() + "indepthj2eeboot.jar");

 addArguments=addArguments + " -Xbootclasspath/p:" + surroundWithQuotePathWithSpace(os,productsJ2ee + os.getPathSeparator() + "classes");


 addArguments=addArguments + " -Dindepth.j2ee.server=" + surroundWithQuotePathWithSpace(os,getIndepthJ2eeServerPath(os,productsJ2ee,folderName));
 addArguments=addArguments + suffix;

 }

 debug("need to add " + addArguments);
 
 return addArguments;
 }
 
 private String managedRunUpdateArguments(String currentArguments,String instanceName) throws PssInternalException
 {
 LocalOsDetails os=new LocalOsDetails();
 String addArguments = CreateManagedArguments(instanceName);
 
 debug("need to add " + addArguments);
 
 // the -DisClustered flag names no products/j2ee path, so it is dropped here and added again below
 currentArguments=currentArguments.replaceAll(" ?" + ADD_SET_IS_CLUSTERED + "=\\S*","");
 
 while(true)
  {
  // Each pass removes one option whose value contains products<sep>j2ee. For example "-Xmx512m
  // -Xbootclasspath/p:/i3/products/j2ee/classes -Dindepth.j2ee.server=/i3/products/j2ee/config/i1"
  // loses the bootclasspath option, then the -D option, leaving "-Xmx512m".
  int infixPosition=currentArguments.indexOf("products" + os.getPathSeparator() + "j2ee");
  
  if (infixPosition==-1) break;

  int equalsPosition=currentArguments.lastIndexOf("=",infixPosition);
  int bootClassPosition=Math.max(currentArguments.lastIndexOf("Xbootclasspath",infixPosition),currentArguments.lastIndexOf("javaagent:",infixPosition));
  
  if (equalsPosition==-1 && bootClassPosition==-1) break;
  
  int usePosition=equalsPosition;
  
  // Whichever is nearer to the path, the "=" of a -D option or the "Xbootclasspath" or "javaagent:"
  // keyword, decides where the option starts. The nearest '-' before that point is taken as its
  // start.
  if (bootClassPosition > equalsPosition)
   usePosition=bootClassPosition;
  
  int dashPosition=currentArguments.lastIndexOf("-",usePosition);
  
  if (dashPosition==-1) break;

  // The option ends at the first space after the path, or at the end of the text.
  int endPosition=currentArguments.indexOf(" ",infixPosition);
  
  if (endPosition==-1) endPosition=currentArguments.length();
  
  // The dash is at or before the path and the end is after it, so every pass deletes the matched
  // path text and the loop cannot repeat forever.
  currentArguments=currentArguments.substring(0,dashPosition) + currentArguments.substring(endPosition,currentArguments.length());
  }
 
 // The fresh additions always go at the end, after one space.
 String result=currentArguments.trim() + " " + addArguments; 
 
 debug("updated arguments are:" + result);
 return result;
 }
 
 private String webLogicManagedRunGetCli(String weblogicRoot,String javaHome,String user,
		                                 String password,String adminUrl,String weblogicServer) throws PssInternalException
 {
 // Returns every ServerStart MBean's attributes. Picking out this server's entry is left to
 // managedRunGetCurrentArguments and managedRunGetMbeanName.
 String result=weblogicManagedRunInvokeCli(weblogicRoot,javaHome,user,password,adminUrl,
                                           "GET -type ServerStart",
                                           weblogicServer);

 return result;
 }
 
 private void managedRunInvokeModifyRt(String instanceName,String javaHome) throws PssInternalException
 {
 String javaBinary=getJavaBinary(javaHome); 
 LocalOsDetails os=new LocalOsDetails();
 String extension;
 
 // Unix gets the .sh wrapper and every other OS the .exe.
 if (os.isUnixMachine())
  extension=".sh";
 else
  extension=".exe";

	  
 // A relative path, so it resolves only when the process runs from the install root, the same
 // folder getProductsJ2ee builds on. Example: "./products/j2ee/bin/apladmin.sh  modrt
 // \"/jdk/bin/java\" --jvm-id=i1".
 String commandLine="." +
                     os.getPathSeparator() + "products" +
                     os.getPathSeparator() + "j2ee" +
                     os.getPathSeparator() + "bin" +
                     os.getPathSeparator() + "apladmin" + extension +
                     "  modrt \"" + javaBinary + "\" --jvm-id=" + instanceName;        

 Command command=new CommandDynamicBufferStdHandles(commandLine);  
 command.run();
  
 String result=command.getAllResult();
 
  
 debug("result from " + commandLine + " is " + result);

 String argumentsStart="-Xboot";
 String resultLower = EnhancedString.lower(result);
  
 // The failure words are matched on the lowercased output. The "-Xboot" check uses the original
 // case, and output lacking it also counts as failure.
 if (contains(resultLower,"error") || contains(resultLower,"failed") || contains(resultLower,"*** fatal *** ") || !contains(result,argumentsStart))
   reportErrorInternal("modrt failed, output is:" + result);
 }
 
private boolean contains(String data,String lookFor)
{
// A case-sensitive plain substring test. Callers lowercase their data first where case should not
// matter.
if (data.indexOf(lookFor)==-1) return false;
return true;  
}
  
 private String getJavaBinary(String javaHome) throws PssInternalException
 {
 LocalOsDetails os=new LocalOsDetails();
 // Builds <home>/bin/java plus the OS binary extension and stops with 4166 if that file does not
 // exist.
 String javaExecutable= javaHome + os.getPathSeparator() + 
                        "bin" + os.getPathSeparator() +
                        "java" + os.getBinaryExtension();  

  checkFileExistsAndExecutable(javaExecutable,
                               4166);

  return javaExecutable; 
 }
 
 private String weblogicManagedRunInvokeCli(String weblogicRoot,String javaHome,String user,
      		                             String password,String adminUrl,String cliSuffix,
                                         String weblogicServer) throws PssInternalException
 {
  String line1Prefix;
  String line2Prefix;  
  String scriptPrefix;
  LocalOsDetails os=new LocalOsDetails();

  if (os.isWindowsMachine())
   {
   // "call" returns control to this batch file after setWLSEnv finishes, so the java line still
   // runs.
   line1Prefix="call ";
   line2Prefix="call ";
   scriptPrefix="@echo off\n";
   }
  else
   {
   // Sourcing with "." runs setWLSEnv in the same shell, so the environment it sets applies to the
   // java line that follows.
   line1Prefix=". ";
   line2Prefix="";
   scriptPrefix="#!/bin/ksh\n";
   }


  String setEnvScript=       weblogicRoot + os.getPathSeparator() + 
                            "server" + os.getPathSeparator() + 
                            "bin" + os.getPathSeparator() + 
                            "setWLSEnv" + getWeblogicScriptSuffix(); 
  
  // The script must exist under <root>/server/bin, else error 4154.
  checkFileExistsAndExecutable(setEnvScript,4154);
  
  String scriptContentClearPassword=scriptPrefix + line1Prefix + setEnvScript + "\n";
  String scriptContentSafe=scriptContentClearPassword;  
  
  // Two copies of the script are built. The one actually run has the clear password, and the other
  // has "*****" and is what stays on disk and in the trace.
  scriptContentClearPassword=scriptContentClearPassword + line2Prefix + getJavaBinary(javaHome) + " " +
                            "weblogic.Admin -adminurl " + adminUrl + 
                            " -username " + user +
                            " -password  " + password +
                            " " + cliSuffix + "\n";
  
  scriptContentSafe=scriptContentSafe + line2Prefix + getJavaBinary(javaHome) + " " +
                    "weblogic.Admin -adminurl " + adminUrl + 
                    " -username " + user +
                    " -password  ***** " +
                    cliSuffix + "\n";
  
  // One fixed file name serves every call, so the GET and SET runs reuse it. The chmod follows
  // creation, before the clear-password script runs.
  String runCliScript=getTempFolder() + "weblogic_cli." + os.getScriptExtension(); 
  
  new EnhancedFile(runCliScript).createWithData(scriptContentClearPassword);
  new EnhancedFile(runCliScript).chmod("700");
  
  Command command=new CommandDynamicBufferStdHandles(runCliScript);
  command.run();
  String result=command.getAllResult();
  
  // replace the script holding the clear password with a masked copy
  new File(runCliScript).delete();
  new EnhancedFile(runCliScript).createWithData(scriptContentSafe);  
  
  debug("result from commands:\n\n" + scriptContentSafe + "\n\nis\n\n" + result);
  
  String resultLower=EnhancedString.lower(result);
    
  // Checked first, so an authentication failure reports 4165 rather than the generic 4156.
  if (contains(resultLower,"failed to be authenticated"))
   reportError(4165,
               "authentication failed",
               new String[] {"server",weblogicServer,
                             "root",weblogicRoot});
               
  // The output must contain the setWLSEnv confirmation text and none of "failed",
  // "noclassdeffounderror" or "usage:", all compared in lowercase. Otherwise 4156 is raised with
  // the full output.
  if (!contains(resultLower,"your environment has been set") ||
      contains(resultLower,"failed") ||
      contains(resultLower,"noclassdeffounderror") || 
      contains(resultLower,"usage:") 
     )
    reportError(4156,
                "failed running weblogic CLI",new String[] 
                                                    {"result",result});
   
  return result;          
 }
 
 private void checkFileExistsAndExecutable(String path,int errorNumber) throws PssInternalException
 {
  // Tests existence alone. The message says "cannot find script" whichever file is being checked.
  if (!new File(path).exists())
    reportError(errorNumber,
                "cannot find script",
                new String[] {"path",path});
  }
 
 private String getWeblogicServerFromRegistry(String instanceName) throws PssInternalException
 {
  String serverName=new SiteConfigParms().getLocalName(); 
  // Key layout: /registry/instances/j2ee/<local name>/<instance>/weblogic_server. An empty value
  // throws a PssInternalException without an error number, unlike the WebSphere lookup, which uses
  // 4168.
  String weblogicServer = QuickRegistry.getValue( "/registry/instances/j2ee/" + serverName + 
 		                             "/" + instanceName + "/weblogic_server");
  
  if (new EnhancedString(weblogicServer).isEmptyOrNull())
   throw new PssInternalException("weblogic server was not detected during installation");
 
  return weblogicServer;
 }

 private String getWebsphereServerFromRegistry(String instanceName) throws PssInternalException
 {
  String serverName=new SiteConfigParms().getLocalName();
  String registryPath="/registry/instances/j2ee/" + serverName + "/" + instanceName + "/websphere_server";
  String websphereServer = QuickRegistry.getValue(registryPath);
  
  debug("registry of " + registryPath + " value is " + websphereServer);
  
  if (new EnhancedString(websphereServer).isEmptyOrNull())
   reportError(4168,"not selected from detected list",
                new String[0]);
 
  return websphereServer;
 }
 
 
 private void weblogicUnmanagedDetect(ScriptOutputHandler scriptOutputHandler) throws PssInternalException
  {
  // Detection is best-effort. Any exception is printed and swallowed so the action still
  // completes, and a null script reports nothing.
  try
   {
   String instanceName=m_input.getParameterValue(STDIN_INSTANCE_NAME,true);
   String weblogicServer=getWeblogicServerFromRegistry(instanceName);
   String script=unmanagedDetectUsingServerName(weblogicServer);
  
   if (script!=null)
    scriptOutputHandler.reportDetection("default",script);   
   }
  catch (Exception e)
   {   
   debug("ignoring detection error");
   PssInternalException.printMessageStackTrace(e,System.out); 
   return;
   }   
  
  debug("detect done");
  }
 
 private String unmanagedDetectUsingServerName(String weblogicServer) throws PssInternalException
  {
  Map processes=getProcesses();
  
  // Starts at the server's java process and climbs through parent processes until one looks like a
  // start script. Climbing stops with null at a missing or self-parented parent.
  InterfaceOsProcess process=getWeblogicProcess(weblogicServer,processes.values());
  
  while(process!=null)
   {
   if (unmanagedDetectIsStartScriptProcess(process))
    return unmanagedDetectScriptFromProcess(process);
   
   process=getMandatoryParent(processes,process);
   }

  return null;
  }

 
 private String unmanagedDetectScriptFromProcess(InterfaceOsProcess process) throws PssInternalException
 {
 String commandLine=process.getCommandLine();
 String workingFolder=process.getWorkingFolder();
 
 debug("getting startup script command line:\n" + commandLine +
       "\nworking folder:\n" + workingFolder);     
 
 
 LocalOsDetails os=new LocalOsDetails();
 String scriptSuffix;
 
 if (os.isWindowsMachine())
  {
  // Windows: drops "cmd /c " and up to two layers of wrapping quotes. A path whose second
  // character is not ':' is prefixed with the working folder, joined without a separator, so that
  // folder must end with one.
  commandLine=new EnhancedString(commandLine).replaceAll("cmd /c ","");
  commandLine=removeWrappingQuotes(commandLine);
  commandLine=removeWrappingQuotes(commandLine);
  commandLine=commandLine.trim();  
  
  if (commandLine.charAt(1)!=':')  // if not absolute but relative path
   commandLine=workingFolder + commandLine;
  
  scriptSuffix=".cmd";    
  }
 else
  {
  // Unix example: "/bin/sh ./startWebLogic.sh" with working folder "/bea/dom" becomes
  // "startWebLogic.sh", then "/bea/dom/startWebLogic.sh".
  commandLine=new EnhancedString(commandLine).replaceAll("/bin/sh","");
  commandLine=removeWrappingQuotes(commandLine);
  commandLine=removeWrappingQuotes(commandLine);
  commandLine=commandLine.trim();
  
  if (commandLine.startsWith("./"))
   commandLine=commandLine.substring(2);
  
  if (!commandLine.startsWith("/")) // if not absolute but relative path
   commandLine=workingFolder + "/" + commandLine; 
  
  scriptSuffix=".sh";  
  }
 
 debug("command fixed is: " + commandLine);
 
 // Text after the script name, such as "startWebLogic.sh nodebug", makes this check fail and
 // nothing is detected.
 if (!commandLine.endsWith(scriptSuffix))
  {
  debug("cannot find script in command " + scriptSuffix);
  return null;
  } 
 
 debug("script is: " + commandLine);
 return commandLine;
 }
 
  private static String removeWrappingQuotes(String commandLine)
  {
   commandLine=commandLine.trim();
  
   // Strips only when both ends are quotes. For example "\"a b\"" becomes "a b", while "\"a\" b"
   // is left as it is.
   if (commandLine.startsWith("\"") && commandLine.endsWith("\""))
   commandLine=commandLine.substring(1,commandLine.length()-1);
  
   return commandLine;  
  }
 
 private InterfaceOsProcess getMandatoryParent(Map processesByAd,InterfaceOsProcess processByAd) throws PssInternalException
  {
  long ppid=processByAd.getParentPid();
  
  debug("getting parent of process " + processByAd.getPid() + " is " + ppid);
  
  // Returns null when the parent pid is not in the map or equals the process's own pid, which ends
  // the climb in unmanagedDetectUsingServerName.
  InterfaceOsProcess parent=(InterfaceOsProcess)processesByAd.get(new Long(ppid));
   
  if (parent!=null && ppid!=processByAd.getPid())  
   return parent;
  
  debug("cannot locate parent process");
  return null;  
  }   
 
 private boolean unmanagedDetectIsStartScriptProcess(InterfaceOsProcess process) throws PssInternalException
  {
  String commandLineLower=EnhancedString.lower(process.getCommandLine());
  
  debug("checking commandline " + commandLineLower);
  
  // Case-insensitive. For example "sh /bea/startManagedWebLogic.sh" matches because it contains
  // "start" and ".sh".
  if (contains(commandLineLower,"start") &&
      contains(commandLineLower,getWeblogicScriptSuffix()))
   return true;
  
  return false;  
  }
 

  
 private InterfaceOsProcess getWeblogicProcess(String weblogicServer,Collection processes) throws PssInternalException
 {
 debug("processes amount: " + processes.size());
  
 Iterator processesIterator=processes.iterator();
  
  while(processesIterator.hasNext())
   {
   InterfaceOsProcess process=(InterfaceOsProcess)processesIterator.next();
    
   String commandLine=process.getCommandLine();
    
   // A substring match that returns the first hit in the map's iteration order. A name "s1" also
   // matches "-Dweblogic.Name=s10". No match returns null, which callers check.
   if (contains(commandLine,"-Dweblogic.Name=" + weblogicServer))
    {
    debug("found process: " + process);
    return process;
    }
   else
    debug("not match process: " + process);
   }
  
 debug("cannot locate weblogic process");
 return null;
 }
 
 private InterfaceOsProcess getWebsphereProcess(String websphereServer, Collection processes,boolean mandatory) throws PssInternalException
 {
  debug("processes amount " + processes.size());
  
  Iterator processesIterator=processes.iterator();
  
  while(processesIterator.hasNext())
   {
   InterfaceOsProcess process=(InterfaceOsProcess)processesIterator.next();
   
   debug("current process: " + process);
   
   String commandLowerCase=EnhancedString.lower(process.getCommandLine());
   
   // Only java processes are considered: the executable name must be followed by a space, or by a
   // quote and then a space.
   if (!contains(commandLowerCase,"java ") &&
	   !contains(commandLowerCase,"java.exe ") &&
       !contains(commandLowerCase,"java\" ") &&
       !contains(commandLowerCase,"java.exe\" "))	   
    continue;
   
   debug("found java process " + process);
   
   
   int position=process.getCommandLine().indexOf(WEBSPHERE_INFIX); 
    
   if (position==-1) 
    continue;
   
   String arguments=process.getCommandLine().substring(position + WEBSPHERE_INFIX.length()); 
   
   // Skips config folder, cell and node. A null from cutFirstArgument passes through the later
   // calls. For example "/was/config c1 n1 srv1 x" leaves "srv1 x", and the name is read as
   // "srv1".
   arguments=cutFirstArgument(arguments);
   arguments=cutFirstArgument(arguments);
   arguments=cutFirstArgument(arguments);
   
   if (arguments==null) continue;
   
   String nameInProcess=arguments;

   position=nameInProcess.indexOf(" "); 
    
   if (position!=-1)
	nameInProcess=nameInProcess.substring(0,position);    
   
   nameInProcess = nameInProcess.trim();
    
   debug("process server name " + nameInProcess); 
    
   // The server name must match exactly, unlike the substring test used for WebLogic.
   if (nameInProcess.equals(websphereServer))
    {
    debug("process located " + process);
    return process;
    }  
  }
 
 debug("cannot locate websphere process");
 
 if (mandatory)
  reportError(4169,
              "failed locating process", new String[] {"server",websphereServer});
 
 return null;
 }
 
 private String cutFirstArgument(String arguments)
 {
  // Drops the first token (quoted or not) and returns the rest trimmed. For example "a b" gives
  // "b" and "\"x y\" z" gives "z". Null is returned when nothing follows the token.
  if (arguments==null) return null;
  
  arguments=arguments.trim();
  int position=0;
  
  if (!arguments.startsWith("\""))
   {
   position=arguments.indexOf(" ");
   if (position==-1) return null;
   arguments=arguments.substring(position);
   }
  else
   {
   position=arguments.indexOf("\"",1);
   if (position==-1) return null;
   arguments=arguments.substring(position+1);
   }
  
  arguments=arguments.trim();
  return arguments;
 }
 
 private String getFirstArgument(int skip,String arguments,boolean isLast) throws PssInternalException
 {
  // Skips skip tokens and returns the next one. A quoted token runs to its closing quote, without
  // the quotes, and an unquoted one to the next space. For example skip=2 on "/c cell1 node1 srv"
  // gives "node1". A final token with nothing after it is returned only when isLast is true.
  if (arguments==null) return null;
  
  String endSign="";
  int startSearch=0;
  
  for(int i=0;i<skip;i++)
   {
   endSign = arguments.startsWith("\"") ? "\"" : " ";
   startSearch= arguments.startsWith("\"") ? 1 : 0;
    
   int position=arguments.indexOf(endSign,startSearch);
   if (position==-1) return null;
   arguments=arguments.substring(position+1).trim();
   }
  
  endSign = arguments.startsWith("\"") ? "\"" : " ";
  startSearch= arguments.startsWith("\"") ? 1 : 0;  
  int position=arguments.indexOf(endSign,startSearch);
  
  if (position==-1) 
   {
   if (isLast)
    {
    String last=arguments.trim();
    debug("last arg is " + last);
    return last;
    }
   else
    return null;
   }
  
  String first=arguments.substring(startSearch,position);
  first=first.trim();
  debug("first arg is " + first);
  return first;
 }
 
 
 private void weblogicUnmanagedRun() throws PssInternalException
 {
 // Both values are mandatory. A load failure becomes error 4153, and reportError throws, so
 // content is never used while still null.
 String scriptPath=m_input.getParameterValue(STDIN_STARTUP_SCRIPT,true);  
 String instanceName=m_input.getParameterValue(STDIN_INSTANCE_NAME,true);
 String content = null;
   
  try
   {
   content=new EnhancedFile(scriptPath).getAllData();
   }
  catch (Exception e)
   {  
    reportError(4153,"cannot load startup script",
               new String[] {"path",scriptPath});
   }
   
   // A script already holding the marker raises 4151 from inside unmanagedRunUpdateContent.
   String updatedContent = unmanagedRunUpdateContent(scriptPath,content,instanceName); 

   if (updatedContent==null)
    {
    debug("script already up-to-date");
    return;    
    }
   
   unmanagedRunHandleSave(scriptPath,content,updatedContent);
  }
 
 private String getTempFolder()
 {
 LocalOsDetails os=new LocalOsDetails();
 // Ends with a separator, so callers append a file name directly.
 return getProductsJ2ee(false) + os.getPathSeparator() + "install" + os.getPathSeparator() +
        "action_items" + os.getPathSeparator();  
 }
 
 private void unmanagedRunHandleSave(String scriptPath,String oldContent,String updatedContent) throws PssInternalException
  {     
  String fileName=new EnhancedFile(scriptPath).getFileWithoutFolder();
  // The updated text is written to the temp folder first. The script itself is changed only after
  // a timestamped ".backup" of the old content has been written beside it. The temp copy is
  // deleted only when both writes succeed.
  String alternatePath=getTempFolder() + fileName + "_" + new EnhancedTime().getTimeForFileName();
  new EnhancedFile(alternatePath).createWithData(updatedContent);
 
  unmanagedRunSaveScript(scriptPath + "_" + new EnhancedTime().getTimeForFileName() + ".backup",oldContent,alternatePath,scriptPath);
  unmanagedRunSaveScript(scriptPath,updatedContent,alternatePath,scriptPath);
  
  new File(alternatePath).delete();
  debug("startup script updated");  
  }  
 
 private void unmanagedRunSaveScript(String currentUpatePath,String content,String alternatePath,String scriptPath) throws PssInternalException
  {
  try
   {  
   new EnhancedFile(currentUpatePath).createWithData(content);
   }
  catch (Exception e)
   {   
    // keep the content at the alternate path so it can be copied manually
    new EnhancedFile(alternatePath).createWithData(content);
    // Throws, so when the backup write fails the script is left unchanged and the temp copy is
    // kept for manual copying.
    reportError(4152,
                "cannot save file, you manually copy instead",new String[] 
                                                                         {"fail-path",currentUpatePath,
                                                                          "alternate-source-path",alternatePath,
                                                                          "alternate-target-path",scriptPath});        
   }
  }
 
 
 private String unmanagedRunUpdateContent(String scriptPath,String content,String instanceName) throws PssInternalException
  {  
  LocalOsDetails os=new LocalOsDetails();
  
  String addArguments = CreateManagedArguments(instanceName);
 
  // The dashed border text is the marker that a later run detects as "----precise----" and rejects
  // with 4151.
  String commentBorder = os.getScriptComment() + " ------------------------precise------------------------" + os.getNewLine();
  String updatedContent="";
  String precideJavaOptions = commentBorder;

  // Unix gets an if-test and Windows an "if exist" block. Either sets PRECISE_OPTIONS only while
  // the agent jar exists, so the script still starts the server after the install is removed.
  if(os.isUnixMachine()) {
	  precideJavaOptions += "if [ -f \"" + getProductsJ2ee(false) + os.getPathSeparator()+ "lib" +
		                  os.getPathSeparator() + "indepthj2ee-agent.jar\" ]; then" + os.getNewLine() +
                          "   PRECISE_OPTIONS=\"" + addArguments + "\"" + os.getNewLine() + 
                          "fi" + os.getNewLine();
  }
  else
  {
	  precideJavaOptions += "        if exist \"" + getProductsJ2ee(false) + os.getPathSeparator()+ "lib" +
		                  os.getPathSeparator() + "indepthj2ee-agent.jar\" (" + os.getNewLine() +
                          "        set PRECISE_OPTIONS=" + addArguments + os.getNewLine() + 
                          "        )" + os.getNewLine();
 
  }

  precideJavaOptions = precideJavaOptions + commentBorder;
  	  
  LineNumberReader reader=new EnhancedString(content).getLineNumberReader();  
  String line="";  
  int lineNumber=0;
  
  while(true)
   {
   try
    {
    line=reader.readLine();
    }
   catch (Exception e)
    {
    throw new PssInternalException(e,"read error");
    }
   
   if (line==null) break;
   
   if (contains(line,"----precise----"))
   {
     reportError(4151,"parse of startup file failed - script already changed",
                 new String[] {"path",scriptPath});
     updatedContent=null;
     return updatedContent;
    }

   // Only lines that launch the server are edited. The reference is inserted just before the first
   // JAVA_OPTIONS reference. For example "java ${JAVA_OPTIONS} weblogic.Server" becomes "java
   // $PRECISE_OPTIONS ${JAVA_OPTIONS} weblogic.Server". Lines without JAVA_OPTIONS stay unchanged.
   if (contains(line,"weblogic.Server") || contains(line,"-Dweblogic.Name"))
    {
	String javaOptionsParam = os.isUnixMachine() ? "$JAVA_OPTIONS" : "%JAVA_OPTIONS%";
    int pos = line.indexOf(javaOptionsParam);  
	
	if(pos == -1) {
	  // The braced Unix form does not contain "$JAVA_OPTIONS" as a substring, hence the second
	  // search. On Windows both searches look for the same text.
	  javaOptionsParam = os.isUnixMachine() ? "${JAVA_OPTIONS}" : "%JAVA_OPTIONS%";
      pos = line.indexOf(javaOptionsParam);  
	}
    
	String preciseOptionsParam = os.isUnixMachine() ? "$PRECISE_OPTIONS " : "%PRECISE_OPTIONS% ";
	
	if(pos != -1)    {
      line=line.substring(0,pos) + preciseOptionsParam + line.substring(pos);
      } 
    }

   // The block goes before the second line, so a first line such as "#!/bin/sh" or "@echo off"
   // stays first. A one-line script never gets the block. Every line is rejoined with the OS
   // newline.
   if (lineNumber==1)
    updatedContent=updatedContent + precideJavaOptions + os.getNewLine();
   
   ++lineNumber;
   updatedContent=updatedContent + line + os.getNewLine();
   }
  
  return updatedContent;
  }
 
 
 private void debug(String message) throws PssInternalException
  {
	   // Appends one timestamped line to a path relative to the working folder, so trace output
	   // depends on the same start folder that getProductsJ2ee uses.
	   String logData=
	                  "Trace "
	                  + new EnhancedTime().getTimeForTextMessage() + 
	                  " : " + message + "\n";   
	   
	    new EnhancedString(logData).saveToFile("logs/j2ee.action.items.out",true);  
  }
 
 private String getWeblogicScriptSuffix()
  {
  // Gives .sh on Unix and .cmd elsewhere. Used for locating setWLSEnv and for recognising
  // start-script processes.
  if (new LocalOsDetails().isUnixMachine())
   return ".sh";

  return ".cmd";
  }
}
