/*
 * Starts a command server once per JVM and writes a configuration banner and diagnostic traces at
 * startup. initializeCommandServerNoStart resolves the server id and serial number and then calls
 * logConfiguration, which prints settings, start-up properties, class loader code bases, encoded
 * system properties and Java version warnings. startCommandServer then passes the stored serverid
 * and the collector address to CommandServer.init, so it must run after the former. Static flags
 * make each step run at most once, and the static fields serverid, serialNumber, autoAssign and
 * startUpMode carry state between them.
 */
package com.sydalia.javaperf.log;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.StartUpConfiguration;
import com.sydalia.javaperf.util.StartUpMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class CommandServerLoader
{
    /**
     * Set to "0" when auto-assignment is off, or to the entry returned by the naming service when
     * it is on, and then handed to ConfigManager; it stays empty if that lookup fails.
     */
    public static String serialNumber = "";

	public static boolean autoAssign = false;
	private static boolean initialized = false;
	private static boolean started = false;
	/**
	 * Overwritten by logConfiguration from the start-up configuration and possibly set to RT by
	 * logSystemProperties.
	 */
	private static StartUpMode startUpMode = StartUpMode.UNKNOWN;

	private static String serverid = null;

	/**
	 * Writes a presence flag and, if present, the length-prefixed modified UTF-8 text for name and
	 * then for value, alters the bytes and renders them as uppercase hex. With the
	 * indepth.j2ee.log.plainText system property set to true, it returns "name: value" instead. A
	 * string whose encoded form exceeds 65535 bytes makes writeUTF throw, so the method returns
	 * null.
	 */
	private static String encode(String name, String value)
	{
		if (Boolean.getBoolean("indepth.j2ee.log.plainText"))
		{
			return name + ": " + value;
		}

        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            out.writeBoolean(name != null);

            if (name != null)
            {
                out.writeUTF(name);
            }

            out.writeBoolean(value != null);

            if (value != null)
            {
                out.writeUTF(value);
            }

            out.close();

            byte[] bytes = buffer.toByteArray();
            int length = bytes.length;

            for (int b = 0; b < length; b++)
            {
                // Each byte gets its distance from the end of the array added, wrapping within the
                // byte range: for a 4-byte buffer, indexes 3, 2, 1 and 0 get 0, 1, 2 and 3.
                bytes[length - 1 - b] += b;
            }

            // The output is exactly twice the byte count; for example, 10 bytes give 20 hex
            // characters.
            char[] chars = new char[length * 2];
            int ch = 0;

            for (int b = 0; b < length; b++)
            {
                // The shift brings the high nibble down, and toHex masks off the sign-extended
                // bits, so byte -1 yields F and then F.
                chars[ch+0] = toHex(bytes[b] >> 4);
                chars[ch+1] = toHex(bytes[b]);

                ch += 2;
            }

            return new String(chars);
        }
        catch (Throwable throwable)
        {
            return null;
        }
	}

	/**
	 * Uses the same scheme as the two-argument encode but writes only the name; it is used for
	 * class loader names.
	 */
	private static String encode(String name)
	{
		if (Boolean.getBoolean("indepth.j2ee.log.plainText"))
		{
			return name;
		}

        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            out.writeBoolean(name != null);

            if (name != null)
            {
                out.writeUTF(name);
            }

            out.close();

            byte[] bytes = buffer.toByteArray();
            int length = bytes.length;

            for (int b = 0; b < length; b++)
            {
                bytes[length - 1 - b] += b;
            }

            char[] chars = new char[length * 2];
            int ch = 0;

            for (int b = 0; b < length; b++)
            {
                chars[ch+0] = toHex(bytes[b] >> 4);
                chars[ch+1] = toHex(bytes[b]);

                ch += 2;
            }

            return new String(chars);
        }
        catch (Throwable throwable)
        {
            return null;
        }
	}

	protected static String getCollectorHost()
	{
		return LogPlugIn.getInstance().getCollectorHost();
	}

	protected static int getCollectorPort()
	{
		return LogPlugIn.getInstance().getCollectorPort();
	}

	protected static String getHomeDirectory()
	{
		return ConfigManager.getHomeDirectoryName();
	}

	protected static String getPid()
	{
		return Integer.toString(CommandServer.getPID());
	}

	protected static String getServerId()
    {
        return ConfigManager.getServerId();
    }

    /**
     * Runs the two steps in the order startCommandServer depends on.
     */
    public static void initializeCommandServer() throws IOException {
        initializeCommandServerNoStart();
        startCommandServer();
    } 

    public static void initializeCommandServerNoStart() throws IOException {
        // The flag is set before any work, so a call that fails part way is not retried.
        if (initialized) {
            return;
        } 

        initialized = true; 

        serverid = getServerId();

        // A server id of "default", in any letter case, is replaced by the JVM id.
        if (serverid.equalsIgnoreCase("default")) {
            serverid = ConfigManager.getJvmId();
        } 

		String autoAssignProps = "";
		try
		{
			BootstrapProperties bsprops = BootstrapProperties.getInstance();
			autoAssignProps = bsprops.getProperty("indepth.j2ee.jvmid.autoAssign");

			// An absent or empty property leaves autoAssign unchanged.
			if (!isNull(autoAssignProps))
				autoAssign = Boolean.valueOf(autoAssignProps).booleanValue();
	
			if (autoAssign)
			{
	            updateJVMIDCache(serverid);
			}
			else
			{
				serialNumber = "0";
			}
		}
		catch (Throwable t)
		{
			// Any failure while reading the bootstrap property or assigning the serial number is
			// only traced, and initialization continues with serialNumber as it stands.
			TraceTrace.log("indepth.j2ee.jvmid.autoAssign " + autoAssignProps + t.getMessage());
		}

		ConfigManager.setSerialNumber(serialNumber);
		logConfiguration();
    }

	public static void startCommandServer() throws IOException
	{
        // Depends on serverid being set by initializeCommandServerNoStart, so that method must run
        // first.
        if ( started ) {
            return;
        }

        started = true;

		CommandServer.init(serverid, getCollectorHost(), getCollectorPort());
	}

	protected static void log(String message)
	{
		// commandServerLoaderClass caches the Class object after the first lookup; every other
		// trace lookup in this class uses the same pattern.
		Trace trace = Trace.getInstance(commandServerLoaderClass == null ? (commandServerLoaderClass = classForName("com.sydalia.javaperf.log.CommandServerLoader")) : commandServerLoaderClass);

		// The message goes to standard error only while ERROR tracing is on, and separately to the
		// INFO print stream when the trace provides one, so it may appear twice or not at all.
		if (trace.isTraceLevelEnabled(TraceLevel.ERROR))
		{
			System.err.println(message);
		}

		PrintStream printer = Trace.getInstance(commandServerLoaderClass == null ? (commandServerLoaderClass = classForName("com.sydalia.javaperf.log.CommandServerLoader")) : commandServerLoaderClass).getPrintStream(TraceLevel.INFO);

		if (printer != null)
		{
			printer.println(message);
		}
	}

	/**
	 * True for null or the empty string; a string of blanks counts as non-empty.
	 */
	protected static boolean isNull(String str)
	{
		if (str == null)
			return true;
		else if (str.equalsIgnoreCase(""))
			return true;
		else
			return false;
	}

	protected static void logConfiguration()
    {
        // Recomputed locally with the same "default" rule instead of reading the static field.
        String serverid = getServerId();

        if ( serverid.equalsIgnoreCase("default") )
        {
            serverid = ConfigManager.getJvmId();
        }

        String homeDirectory = getHomeDirectory();
        String pid = getPid();
        String collectorHost = getCollectorHost();
        int collectorPort = getCollectorPort();
        boolean debug = ConfigManager.getDebug();

        Object build = null;

        // The version is looked up by reflection, so a missing Version class only drops the Build
        // line.
        try {
            Class versionClass = Class.forName("com.sydalia.javaperf.util.Version");
            build = versionClass.getMethod("getVersion").invoke(null);
        } catch (Throwable t) {
            //Do nothing, it's just version info
        }

        log("");
        log("--------------------------------------");
        log("Precise for J2EE Configuration ");
        log("--------------------------------------");
        log("");

        // JR and SSL modes print only the home directory and JVM name; all other modes print the
        // id, PID, collector address and debug flag.
        if (ConfigManager.isJRMode() || ConfigManager.isSslMode()) {
            log("Precise J2ee Home  = " + homeDirectory);
            log("JVM Name           = " + BootstrapProperties.getInstance().getProperty("jvm.name"));
        } else {
            log("Indepth Home   = " + homeDirectory);
            log("Server ID      = " + serverid);
            log("Process ID     = " + pid);
            log("Collector Host = " + collectorHost);
            log("Collector Port = " + collectorPort);
            log("Verbose        = " + debug);

            if ( build != null ) {
                log("Build          = " + build);
            }
        } 

		// Any failure in this block is swallowed, leaving startUpMode at whatever value it had
		// when the failure occurred.
		try {
			StartUpConfiguration startUpConfiguration  = ConfigManager.getStartUpConfiguration();

			if (startUpConfiguration == null) {
				startUpMode = StartUpMode.UNKNOWN;
			} else {			
				Trace trace = Trace.getInstance(commandServerLoaderClass == null ? (commandServerLoaderClass = classForName("com.sydalia.javaperf.log.CommandServerLoader")) : commandServerLoaderClass);			
	            startUpMode = startUpConfiguration.getStartUpMode();

	            if (startUpMode == null) {
	                startUpMode = StartUpMode.UNKNOWN;
	            } 

	            Map properties = startUpConfiguration.getProperties();
	            
	            if (properties != null) {
	            
	            	Iterator itentry = properties.entrySet().iterator();
	            	Map.Entry entry;
	            	
	            	while (itentry.hasNext()) {
	            		entry = (Map.Entry)itentry.next();
	            		log("Start-Up " + entry.getKey() + " = " + entry.getValue());
	            	}
	            	            	
	            }

	            // Context lines are traced for every mode except APL.
	            if (!(StartUpMode.APL.equals(startUpMode))) {
	                String[] startUpContext = startUpConfiguration.getStartUpContext();

	                if (startUpContext != null) {
	                	String prefix = "Start-Up context = ";
	                	
	                	for (Iterator iline = Arrays.asList(startUpContext).iterator(); iline.hasNext();) {	                		                	
	                		trace.log(TraceLevel.DEBUG, prefix + iline.next());
	                		// Later lines get blanks in place of the prefix so they line up under
	                		// the first line.
	                		prefix = "                   ";
	                	}	                    
	                } 
	            }           
			}	   
		} catch (Throwable throwable) {
		}
		
		try {
			ClassLoader classLoader = null;
			StartUpConfiguration startUpConfiguration  = ConfigManager.getStartUpConfiguration();
			
			try {
				// A null configuration, or a missing or non-ClassLoader value, throws here and is
				// ignored, so the system class loader is used as the fallback.
				classLoader = (ClassLoader)startUpConfiguration.getProperties().get("class.loader");
			} catch (Throwable throwable) {
			}
			
			if (classLoader == null) {
				classLoader = ClassLoader.getSystemClassLoader();
			}
			
			Trace trace = Trace.getInstance(commandServerLoaderClass == null ? (commandServerLoaderClass = classForName("com.sydalia.javaperf.log.CommandServerLoader")) : commandServerLoaderClass);
			dumpClassLoaderCodeBase(trace, classLoader);		
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		
		// Runs before the Start-Up mode line is printed, so RT detection in logSystemProperties
		// shows up in it.
		logSystemProperties();
		
		if (ConfigManager.isRegularMode()) {
            log("Start-Up mode  = " + startUpMode);
        }
	
		log("");
		log("--------------------------------------");
		log("");

		Trace trace = Trace.getInstance(commandServerLoaderClass == null ? (commandServerLoaderClass = classForName("com.sydalia.javaperf.log.CommandServerLoader")) : commandServerLoaderClass);

		trace.log(TraceLevel.SYSTEM,
				  "JVM \"" + serverid + "\" starting with PID " + pid + " on " + collectorHost + ":" + collectorPort + ", pwd: " + homeDirectory);
		
		String fullVersion = System.getProperty("java.version");
		boolean error = false;
		
		if (fullVersion != null)
		{
			try
			{
				// Treats up to three leading characters as a number: "1.3.1" gives 1.3, which is
				// below 1.4, so the warning prints, while "1.8.0_292" gives 1.8 and passes. A
				// prefix that is not a number sets error instead.
				String version = fullVersion.substring(0, Math.min(3, fullVersion.length()));
				if (Double.parseDouble(version) < 1.4)
				{
					log("Java version " + version + " is no longer supported. " +
							"Please upgrade your installed JVM.");
					log("");
					trace.log(TraceLevel.WARNING,
							  "Java version " + version + " is no longer supported. " +
							  "Please upgrade your installed JVM.");
				}
			}
			catch (NumberFormatException numberFormatException)
			{
				error = true;
			}
		}
		else
		{
			error = true;
		}
		
		if (error)
		{
			log("Unable to determine Java version: " + System.getProperty("java.version"));
			log("");
			trace.log(TraceLevel.WARNING,
					  "Unable to determine Java version: " + System.getProperty("java.version"));
		}
    }

	private static void logSystemProperties()
	{
		Trace trace = Trace.getInstance(commandServerLoaderClass == null ? (commandServerLoaderClass = classForName("com.sydalia.javaperf.log.CommandServerLoader")) : commandServerLoaderClass);

		/*
		** Gather interesting system properties and logs
		** in a deterministic manner
		**/

		String javaVMVersion = null;
		String javaVMVendor = null;
		String osName = null;

		try
		{
			Properties properties = System.getProperties();
			// A non-String key makes the sort or the cast throw, which ends property logging
			// through the catch below.
			List names = new ArrayList(properties.keySet());

			Collections.sort(names);

			for (Iterator iname = names.iterator(); iname.hasNext();)
			{
				String name = (String)iname.next();
				String value = properties.getProperty(name);

				// Switches the start-up mode to RT when the boot class path contains all four
				// markers.
				if(name.equals("sun.boot.class.path") && value.indexOf("apl")>0 && value.indexOf("rt.jar")>0 && value.indexOf("java-vm-")>0 && value.indexOf("indepthj2eeboot.jar")>0)
				{
					startUpMode = StartUpMode.RT;
				}

				if ("java.version".equals(name))
				{
					javaVMVersion = value;
				}
				else if ("java.vm.vendor".equals(name))
				{
					javaVMVendor = value;
				}
				else if ("os.name".equals(name))
				{
					osName = value;
				}

				// Every property is encoded and traced, not only the three captured above.
				String encoded = encode(name, value);

				if (encoded != null)
				{
					int length = encoded.length();

					for (int start = 0; start < length;)
					{
						// Log the encoded property in chunks of 128 characters

						int end = Math.min(length, start+128);

						// Ellipses mark where a chunk continues: a 300-character string is traced
						// as 0-128 with a trailing "...", 128-256 with both, and 256-300 with a
						// leading "..."; a string of 128 characters or fewer is traced once
						// without any.
						if (start > 0 && end < length)
						{
							trace.log(TraceLevel.DEBUG, "system_property", (Object)("..." + encoded.substring(start, end) + "..."));
						}
						else if (end < length)
						{
							trace.log(TraceLevel.DEBUG, "system_property", (Object)(encoded.substring(start, end) + "..."));
						}
						else if (start > 0)
						{
							trace.log(TraceLevel.DEBUG, "system_property", (Object)("..." + encoded.substring(start, end)));
						}
						else
						{
							trace.log(TraceLevel.DEBUG, "system_property", (Object)encoded.substring(start, end));
						}

						start = end;
					}
				}
			}
		}
		catch (Throwable throwable)
		{
			trace.log(TraceLevel.ERROR, "unexpected", throwable);
		}

		//Warnings for JVM versions known to degrade performance

		if (javaVMVersion != null && javaVMVersion.startsWith("1.2"))
		{
			log(" *** PERFORMANCE WARNING *** ");
			log("");
			log("Use of HeatSeeker call correlation");
			log("under JDK 1.2.2 has been shown to degrade");
			log("application performance significantly!");
			log("");
			log("Use caution if enabling HeatSeeker call correlation");
			log("under JDK 1.2.2!");
			log("");
			log("Do not use call correlation in a production environment");
			log("under in JDK 1.2.2!");
			log("");
		}

		if (javaVMVersion != null
			&& javaVMVersion.startsWith("1.3.0")
			&& "AIX".equals(osName)
			&& "IBM Corporation".equals(javaVMVendor))
		{
			log(" *** PERFORMANCE WARNING *** ");
			log("");
			log("Use of instrumentation");
			log("under IBM JDK 1.3.0 on AIX has been shown to degrade");
			log("application performance significantly!");
			log("");
			log("Use caution if using instrumentation");
			log("under IBM JDK 1.3.0 on AIX.");
			log("");
			log("Do not use instrumentation");
			log("under IBM JDK 1.3.0 on AIX.");
			log("");
		}
	}

	/**
	 * Maps the low four bits to 0-9 or A-F; for example, 11 becomes B.
	 */
	private static char toHex(int value){
		value &= 0xF;
		if (value < 10) {
			return (char) ('0' + value);
		} else {
			return (char) ('A' + value - 10);
		} 
	}

	/**
	 * Asks the naming service for an entry for this server id and stores the result as
	 * serialNumber; failures are traced and leave serialNumber unchanged.
	 */
	protected static void updateJVMIDCache(String serverid)
	{
		try
		{
			JVMNamingService ns = LogPlugIn.getInstance().getJVMNamingService();
			serialNumber = ns.createEntry(serverid);
		}
		catch(Exception ex)
		{
			TraceTrace.log("com.sydalia.javaperf.log.CommandServerLoader exception" + ex.getMessage());
		}catch(Error err)
		{
			TraceTrace.log("com.sydalia.javaperf.log.CommandServerLoader error" + err.getMessage());
		}
	}

	/**
	 * Recurses to the parent first, so the output runs from the boot loader down to the given
	 * loader, and a null loader stands for the boot loader. Only URLClassLoader instances
	 * contribute locations; other loaders are logged by name alone.
	 */
	private static void dumpClassLoaderCodeBase(Trace trace, ClassLoader classLoader) {
		if (classLoader == null) {
			dumpBootClassLoaderCodeBase(trace);
		} else {		
			dumpClassLoaderCodeBase(trace, classLoader.getParent());	
			String classLoaderName = classLoader.getClass().getName();	
			List locations = null;
			
			if (classLoader instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader)classLoader).getURLs();
				
				if (urls != null) {
					locations = Arrays.asList(urls);
				}
			}
			
			dumpClassLoaderCodeBase(trace, classLoaderName, locations);
		}
	}
	
	private static void dumpBootClassLoaderCodeBase(Trace trace) {
		List locations = new LinkedList();
		
		try {
			// Splits the boot class path from the bootstrap properties on the platform path
			// separator; a null value makes the tokenizer throw, which leaves the list empty.
			StringTokenizer paths = new StringTokenizer(BootstrapProperties.getInstance().getProperty("sun.boot.class.path"), File.pathSeparator);
			
			while (paths.hasMoreTokens()) {
				String path = paths.nextToken();
				
				if (path != null) {
					locations.add(path.trim());
				}
			}
		} catch (Throwable throwable) {			
		}
		
		dumpClassLoaderCodeBase(trace, "<primordial ClassLoader>", locations);
	}
	
	private static void dumpClassLoaderCodeBase(Trace trace, String classLoaderName, List locations) {
		
		// Logs the loader name first, then one entry per location that repeats the name along with
		// a path tag.
		trace.log(TraceLevel.DEBUG, "class_loader", new Object[] { encode(classLoaderName) });
		
		if (locations != null) {
			
			for (Iterator ilocation = locations.iterator(); ilocation.hasNext();) {					
				Object location = ilocation.next();

				if (location instanceof URL) {
					try {
						URL url = (URL)location;
						
						// File URLs become absolute file-system paths; other URLs and plain
						// strings are logged as they are.
						if ("file".equals(url.getProtocol())) {
							location = new File(url.getFile()).getAbsolutePath();
						}
					} catch (Throwable throwable) {							
					}
				}

				trace.log(TraceLevel.DEBUG, "class_loader", new Object[] { encode(classLoaderName), "path", location });					
			}			
		}
	}
	static Class commandServerLoaderClass;
	/**
	 * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError with that
	 * exception as its cause; rethrow lets any throwable propagate without a throws clause.
	 */
	static Class classForName(String className) {
		try {
			try { 
				return Class.forName(className);
			} catch (ClassNotFoundException cnfe) { 
				throw new NoClassDefFoundError().initCause(cnfe); 
			} 
		} catch (Throwable t) {
			throw rethrow(t);
		}
	 } 
	 private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		 throw (T) throwable;
	 } 

}
