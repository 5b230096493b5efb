/*
 * Installs a Focal Point, or, when a collector host is supplied, registers that collector with the
 * local Archive Agent over a socket. The constructor reads the collector data port from the raw
 * arguments and then COLLECTOR_HOST from the parameter reader, and install() picks a branch from
 * that host. The full install runs a fixed chain of steps, from bin and MySQL directory cleanup
 * through cache directories, start permissions, a password update and a Windows service install,
 * each bracketed by progress status records. The add-collector path reads the agent's listen port
 * from ArchiveAgent.xml, starts MySQL and the Focal Point if nothing answers, sends the request,
 * and on failure stops only what it started.
 */
package com.sydalia.javaperf.i3installer;

import com.sydalia.javaperf.install.utils.StartPermissionsFileManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class J2EEFocalPoint extends AbstractJ2EEComponent {

	static PrintWriter pw = null;

	PrintStream printStream = null;
	/**
	 * Set by readArguments; null or empty selects the full Focal Point install, anything else
	 * selects add-collector mode.
	 */
	String newCollectorHost = null;
	String newFocalAdminMode = null;
	String newServerOperation = null;

	protected static final String AA_PORT_FOR_COLLECTOR_PARAM_PREFIX = "-ArchiveAgentPortForCollector=";
	
	protected static final int DEFAULT_AA_PORT_FOR_COLLECTOR_DATA = 20763;
	
	/**
	 * Port appended to the collector host in the AddCollector request; stays 20763 unless an
	 * argument with the prefix above parses as an int.
	 */
	private int archiveAgentCollectorDataDefaultPort = DEFAULT_AA_PORT_FOR_COLLECTOR_DATA;

	/**
	 * The port argument is parsed before readArguments, so both settings are known before
	 * install() runs.
	 */
	public J2EEFocalPoint(String[] args) throws InstallerException {
		super.initialize(args);
		Log.setDebugLogging(debug);
		Log.log("starting FocalPoint script ********************************************", "Debug");
		Log.log("Installation Script Version $Revision: 1.21.26.1 $ $Date: 2006/11/01 22:50:42 $");
		initializeArchiveAgentDefaultPortForCollectors(args);
		updateStatus("1", "init", "START", "Initializing FocalPoint Installer");
		readArguments();

	}

	/**
	 * Status for the add-collector branch starts at 25 and ends at 100; the other branch reports
	 * its own progress from 10 onward.
	 */
	public void install() throws InstallerException {
		if (newCollectorHost == null || newCollectorHost.length() == 0) {
			checkForPreviousCollector();
		} else {
			updateStatus("25", "addCollector", "START", "Configuring new Collector for ArchiveAgent");
			Log.log("Running in addCollector mode with installDir = " + getInstallDir(), "Debug");
			Log.log("Running in addCollector mode with collectorHost = " + newCollectorHost, "Debug");
			addCollector();
			updateStatus("100", "addCollector", "END", "Configuring new Collector for ArchiveAgent");
		}
	}

	/**
	 * Sends two lines, "AddCollector" and "host:port", e.g. host "hostA" with the default port
	 * gives "hostA:20763". Any exception reports 4131, closes the socket, stops the Focal Point
	 * and MySQL only if this call started them, and throws. On success a Focal Point started here
	 * is left running.
	 */
	public void addCollector() throws InstallerException {
		Socket socketAAConnection = null;

		boolean startedAA = false;
		try {
			Log.log("Adding Collector to Archive Agent configuration...", "Debug");
			String listenPort = getAAListenPort();
			Log.log("Archive Agent listen port = " + listenPort, "Debug");

			startedAA = startArchiveAgent(listenPort);
			Log.log("startArchiveAgent returned " + startedAA, "Debug");

			Log.log("Connecting to 127.0.0.1:" + listenPort, "Debug");
			// A new connection; the one opened by startArchiveAgent is already closed, and a
			// non-numeric port fails earlier, inside startArchiveAgent.
			socketAAConnection = new Socket("127.0.0.1", Integer.parseInt(listenPort));

			/**
			 * Build up our stream to talk with the AA.
			 */
			PrintWriter aaOut = new PrintWriter(new OutputStreamWriter(socketAAConnection.getOutputStream()));

			Log.log("Sending add collector request...", "Debug");
			aaOut.println("AddCollector");
			aaOut.println(newCollectorHost + ":" + archiveAgentCollectorDataDefaultPort);
			// The PrintWriter buffers output and closing the socket does not flush it, so without
			// this flush the request would never be sent.
			aaOut.flush();
			Log.log("Add collector request sent.", "Debug");

			socketAAConnection.close();

		} catch (Exception e) {
			Log.log("Error while adding new Collector to the ArchiveAgent configuration", "Debug");
			Log.log(e, "Debug");
			reportError("4131");

			if (null != socketAAConnection) {
				try {
					socketAAConnection.close();
				} catch (Exception e2) {
				}
			}

			stopArchiveAgent(startedAA);

			throw new InstallerException(true);
		}

	}

	/**
	 * Returns true only when the first connection fails and a later retry succeeds; false means
	 * the agent was already listening. A non-numeric port throws NumberFormatException from the
	 * first connect, which the IOException catch does not handle.
	 */
	protected boolean startArchiveAgent(String port) throws InstallerException {
		boolean startedAA = false;

		Socket socketAAConnection = null;
		PrintWriter out = null;
		int exceptionCount = 0;
		int exceptionCountMax = 10;
		try {
			socketAAConnection = new Socket("127.0.0.1", Integer.parseInt(port));

			/**
			 * Build up our stream to talk with the AA.
			 */
			out = new PrintWriter(new OutputStreamWriter(socketAAConnection.getOutputStream()));
			// The Ping stays buffered until out.close() below flushes it.
			out.println("Ping");
		} catch (IOException e) {
			//The FP isn't running.  Start it and try again...
			Log.log("Failed initial Archive Agent connection. Starting Focal Point...", "Debug");

			Log.log("Starting MySQL daemon...", "Debug");
			executeCommand(new String[] { getBinDir() + "startMySQL" + fileExtension }, false);
			try {
				Log.log("Pausing for MySQL to start up...", "Debug");
				// Waits 10 seconds so MySQL is up before the Focal Point starts.
				Thread.sleep(10000);
			} catch (Exception e01) {
				//Do Nothing
			}

			Log.log("Starting Focal Point...", "Debug");
			executeCommand(new String[] { getBinDir() + "startFP" + fileExtension }, false);
			// Runs until a socket is created or the failure count passes the maximum. Each pass
			// sleeps 5 seconds first, so with a maximum of 10 the 11th failure throws, after about
			// 55 seconds of retry sleeps plus the 10-second MySQL pause.
			while (socketAAConnection == null) {

				try {
					Thread.sleep(5000);

					Log.log("Retrying Archive Agent connection (attempt " + exceptionCount + ")", "Debug");
					socketAAConnection = new Socket("127.0.0.1", Integer.parseInt(port));

					/**
					 * Build up our stream to talk with the AA.
					 */
					out = new PrintWriter(new OutputStreamWriter(socketAAConnection.getOutputStream()));
				} catch (Exception e2) {
					// Retry?  We'll try a few times but then we'll exit with an error if
					// we're never able to connect to the AA.
					exceptionCount++;
					if (exceptionCount > exceptionCountMax) {
						Log.log("Error while attempting to get socket connection from AA", "Debug");
						reportError("4131");

						throw new InstallerException(true);

					} else {
						Log.log("Failed to connect to the Archive Agent... will retry momentarily...");
					}
				}
			} //end:  while (socketAAConnection == null)
			startedAA = true;

		} //end: catch (IOException e)

		// Both out and the socket are non-null on every path that reaches here; close failures are
		// ignored.
		try {
			out.close();
			socketAAConnection.close();
		} catch (Exception e) {
			//No problem
		}

		return startedAA;
	}

	/**
	 * Does nothing when started is false, so an agent that was already running is never shut down.
	 * Stops the Focal Point before MySQL, reversing the start order, pauses 5 seconds after each,
	 * and only logs failures.
	 */
	protected void stopArchiveAgent(boolean started) throws InstallerException {
		if (started) {
			try {
				Log.log("Shutting down the Focal Point.", "Debug");
				executeCommand(new String[] { getBinDir() + "stopFP" + fileExtension }, false);
			} catch (Exception e02) {
				Log.log("Failed to shut down the Focal Point.", "Debug");
				Log.log(e02, "Debug");
			}

			try {
				Thread.sleep(5000);
			} catch (Exception e03) {
				//Do Nothing
			}

			try {
				Log.log("Shutting down MySQL.", "Debug");
				executeCommand(new String[] { getBinDir() + "stopMySQL" + fileExtension }, false);
			} catch (Exception e02) {
				Log.log("Failed to shut down MySQL.", "Debug");
				Log.log(e02, "Debug");
			}
			try {
				Thread.sleep(5000);
			} catch (Exception e03) {
				//Do Nothing
			}

		}

	}

	/**
	 * Reads the text of the first listen-port element in ArchiveAgent.xml under the config
	 * directory. Parse, I/O and configuration errors are printed and leave the element null; a
	 * NullPointerException inside the parse block reports 4131 and throws.
	 */
	protected String getAAListenPort() throws InstallerException {

		String archiveAgentXMLFile = getConfigDir() + "ArchiveAgent.xml";

		Element listenPortElement = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, so parsing does not pull in
			// outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document document = builder.parse(archiveAgentXMLFile);
			NodeList listenPortNodeList = document.getElementsByTagName("listen-port");
			listenPortElement = (Element) listenPortNodeList.item(0);

		} catch (SAXException se) {
			se.printStackTrace();

		} catch (IOException ioe) {
			ioe.printStackTrace();

		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();

		} catch (NullPointerException npe) {
			Log.log("NPE caught while determining ArchiveAgent listen port", "Debug");
			reportError("4131");
			throw new InstallerException();
		}

		// E.g. a listen-port element holding 20762 yields "20762"; callers parse the string to an
		// int.
		return ((Text) listenPortElement.getFirstChild()).getData();
	}

	/**
	 * A Focal Point and a Collector may not share a machine: an installed Collector reports 4129
	 * and aborts.
	 */
	protected void checkForPreviousCollector() throws InstallerException {

		if (!installerStatus.isCollectorInstalled()) {
			updateStatus("10", "init", "END", "Initialization complete");
			installFP();
		} else {
			Log.log("A FocalPoint cannot be installed on a machine that already has a Collector", "Debug");
			reportError("4129");
			throw new InstallerException(true);
		}
	}

	/**
	 * Steps run in a fixed order with status rising from 20 to 100. The bin placeholders and the
	 * bundled mysql directory are settled before later steps run scripts from the bin directory,
	 * and the installed flag is set before cleanup().
	 */
	public void installFP() throws InstallerException {
		updateStatus("20", "cleanupBin", "START", "Cleaning up /bin/");
		cleanupBin();
		updateStatus("25", "cleanupBin", "END", "Cleaning up /bin/");

		updateStatus("30", "configureMySQL", "START", "Configure mySQL directories");
		cleanupMySQL();
		updateStatus("35", "configureMySQL", "END", "Configure mySQL directories");

		updateStatus("50", "setFPProtections", "START", "Setting file protections");
		setFPProtections(true);
		updateStatus("55", "setFPProtections", "END", "Setting file protections");

		updateStatus("60", "cleanupConfig", "START", "Cleaning up /config/");
		cleanupConfig();
		updateStatus("65", "cleanupConfig", "END", "Cleaning up /config/");

		updateStatus("70", "copyI3JarsToCache", "START", "Copy i3 jar files to cache");
		copyI3JarsToCache();
		updateStatus("75", "copyI3JarsToCache", "END", "Copy i3 jar files to cache");
		
		updateStatus("80", "createCacheDirs", "START", "Create i4j2ee cache directories");
		createCacheDirs();
		updateStatus("85", "createCacheDirs", "END", "Create i4j2ee cache directories");
		
		updateStatus("90", "setStartPermissions", "START", "Setup which components to start");
		setStartPermissions();
		updateStatus("95", "setStartPermissions", "END", "Setup which components to start");

		// Runs the updatePassword script from the bin directory with fixed option arguments; the
		// second argument differs from the false used when starting and stopping services.
		executeCommand(new String[] { getBinDir() + "updatePassword" + fileExtension, "-o", "db", "-p", "indepth" }, true);

		// Only Windows gets the service install step, so status 97 has no matching END record.
		if (isWin32()) {
			updateStatus("97", "serviceInstall", "START", "Installing Services");
			executeCommand(new String[] { getBinDir() + "psje_install_fp" + fileExtension }, true);
		}

		updateStatus("98", "Cleanup", "START", "Installation Cleanup Begin");

		installerStatus.setFpInstalled(true);
		cleanup();
		updateStatus("100", "Cleanup", "END", "Installation Complete");
	}

	/**
	 * An InstallerException is taken as already reported and only triggers cleanup; any other
	 * Throwable also goes to staticErrorReporter and the console. Cleanup is skipped when the
	 * constructor itself failed, leaving installer null.
	 */
	public static void main(String[] args) {
		J2EEFocalPoint installer = null;
		try {
			checkDebugStatus(args);
			installer = new J2EEFocalPoint(args);

			installer.install();
			Log.log("completed FP installer script", "Debug");
		} catch (InstallerException ie) {
			if (installer != null) {
				installer.cleanup();
			}
		} catch (Throwable t) {

			//Print to the console, then report a user-friendly message.
			t.printStackTrace(System.err);
			if (installer != null) {
				installer.cleanup();
				try {
					installer.staticErrorReporter("Unknown Error encountered.", "Unknown Error encountered.");
				} catch (Exception funcE) {
					//Do Nothing
				}

			}
			System.err.println("A severe internal error has been encountered.  Installer Terminating. " + t.toString());
			t.printStackTrace(System.err);
		}

	} //end:  main()

	protected void cleanupConfig() throws InstallerException {
		try {
			// Replaces the cache data placeholder in ehcache.xml with the cache data directory.
			editFile(getConfigDir() + "ehcache.xml", "#IA_CACHE_DATA_DIR#", getCacheDataDir());
			
		} catch (InstallerException ie) {
			checkError(ie, "Internal Error.  See debug log for details.");
		}
	} //end:  cleanupConfig()

	/**
	 * Windows drops ".sh" and extensionless files, other systems drop Windows binaries. The init
	 * file then gets its install paths and, except on AIX, a MaxPermSize option. Solaris 2.7
	 * rewrites startMySQL.sh to older MySQL option and script names.
	 */
	protected void cleanupBin() throws InstallerException {
		try {
			//Remove the bin files that belong to the other platform, then fill in
			//the install-specific placeholders.
			try {
				String[] fileExtensions;
				if (isWin32()) {
					fileExtensions = new String[] { ".sh", "" };
				} else {
					fileExtensions = new String[] { ".cmd", ".bat", ".exe", ".ilk" };
				}

				deleteOtherOSFiles(fileExtensions);
			} catch (Throwable t) {
				// Any Throwable from the deletion becomes an InstallerException, which the outer
				// catch passes to checkError.
				throw new InstallerException("Unable to remove unecessary files from the bin directory: " + t.getMessage());
			}

			if (isWin32()) {
				// Backslashes become forward slashes for mysql.cnf, e.g. C:\pkg gives C:/pkg.
				editFile(getBinDir() + "mysql.cnf", "#IA_INSTALL_DIR#", getJ2EEInstallDirNoEndSlash().replace('\\', '/'));
			}

			editFile(getBinDir() + "psje_fp_init.xml", "#I3_INSTALL_DIR#", getInstallDir());
			editFile(getBinDir() + "psje_fp_init.xml", "#IA_INSTALL_DIR#", getJ2EEInstallDirNoEndSlash());
			if (isSolaris27()) {
				editFile(getBinDir() + "startMySQL.sh", "sort_buffer_size", "sort_buffer");
				editFile(getBinDir() + "startMySQL.sh", "read_buffer_size", "record_buffer");
				editFile(getBinDir() + "startMySQL.sh", "mysqld_safe", "safe_mysqld");
			}
			if (!isAIX()) {
				//Non-AIX platforms run the Focal point with 128M of PermSize.
				editFile(getBinDir() + "psje_fp_init.xml", "#MEM_PERF_OPTION#", "<option>-XX:MaxPermSize=128m</option>");
			} else {
				editFile(getBinDir() + "psje_fp_init.xml", "#MEM_PERF_OPTION#", "");
			}
		} catch (InstallerException ie) {
			checkError(ie, "Internal Error.  See debug log for details.");
		}
	} //end:  cleanupBin()

	/**
	 * Keeps the MySQL build bundled for the detected OS by renaming it to "mysql" and deleting its
	 * siblings; the first matching check wins and other platforms are left unchanged. Failures
	 * report 4131 and abort.
	 */
	protected void cleanupMySQL() throws InstallerException {
		try {
			if (isSolaris28()) {
				renameFile(getJ2EEInstallDir() + "mysql2.8", getJ2EEInstallDir() + "mysql");
				deleteDirectory(getJ2EEInstallDir() + "mysql2.9");
				deleteDirectory(getJ2EEInstallDir() + "mysql2.10");
			} else if (isSolaris29()) {
				deleteDirectory(getJ2EEInstallDir() + "mysql2.8");
				renameFile(getJ2EEInstallDir() + "mysql2.9", getJ2EEInstallDir() + "mysql");
				deleteDirectory(getJ2EEInstallDir() + "mysql2.10");
			} else if (isSolaris210()) {
				deleteDirectory(getJ2EEInstallDir() + "mysql2.8");
				deleteDirectory(getJ2EEInstallDir() + "mysql2.9");
				renameFile(getJ2EEInstallDir() + "mysql2.10", getJ2EEInstallDir() + "mysql");
			} else if (isAIX()) {
				renameFile(getJ2EEInstallDir() + "mysql5.1", getJ2EEInstallDir() + "mysql");
			} else if (isHPUXItanium()) {
				// The existing mysql directory is removed first so the Itanium build can take its
				// name.
				deleteDirectory(getJ2EEInstallDir() + "mysql");
				renameFile(getJ2EEInstallDir() + "mysql_IA64", getJ2EEInstallDir() + "mysql");
			}

		} catch (InstallerException e05) {
			Log.log("Error during cleanup of MYSQLx.y directories", "Debug");
			reportError("4131", "Internal Error. See Debug log for details. " + e05.getMessage());
			throw new InstallerException(true);
		}
	}

	/**
	 * Enable the Focal Point in the start permissions file.
	 * 
	 * @throws InstallerException 
	 */
	protected void setStartPermissions() throws InstallerException {
		try {
			// Reads the file, enables the Focal Point and writes it back; a false result from
			// either read or write becomes an InstallerException handled by checkError.
			StartPermissionsFileManager spfm = new StartPermissionsFileManager(getJ2EEInstallDirNoEndSlash());
			if (!spfm.readFile()) {
				throw new InstallerException("Error reading the " + spfm.getFileName() + " file");
			}

			Log.log("current setStartPermissions: " + spfm.toString(), "Debug");

			spfm.setEnableFocalPoint(true);
			if (!spfm.writeFile()) {
				throw new InstallerException("Error updating the " + spfm.getFileName() + " file");
			}

			Log.log("modified setStartPermissions: " + spfm.toString(), "Debug");

		} catch (InstallerException ie) {
			checkError(ie, "Internal Error.  See debug log for details.");
		}
	} //end:  setStartPermissions()

	protected void readArguments() throws InstallerException {
		try {
			HashMap hmParams = readAllParams(parameterReader, true);
			Log.log(hmParams.toString(), "Debug");

			// A missing key leaves the host null, which selects the full install.
			newCollectorHost = ((String) hmParams.get("COLLECTOR_HOST"));
			Log.log("Collector host is : " + newCollectorHost, "Debug");


		} catch (InstallerException ie) {
			checkError(ie, "Collector_Host parameter is not valid.");
		}
	} //end:  readArguments()

	/**
	 * Creates cache under the J2EE install directory, then smartune and ehcache_data inside it;
	 * the parent comes first because mkdir does not create parents. Existing directories are left
	 * alone and errors are only logged.
	 */
	public void createCacheDirs() {
		try {
			File cacheDir = new File(getJ2EEInstallDir(), "cache");
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
			
			File smartuneCacheDir = new File(cacheDir, "smartune");
			if (!smartuneCacheDir.exists()) {
				smartuneCacheDir.mkdir();
			}
			
			File ehcacheDataDir = new File(cacheDir, "ehcache_data");
			if (!ehcacheDataDir.exists()) {
				ehcacheDataDir.mkdir();
			}
			
		} catch (Throwable t) {
			Log.log("creatCacheDirs Exception: " + t.getMessage());
		}
	}
	
	/**
	 * Only the first argument with the prefix counts, even if it fails to parse. E.g.
	 * "-ArchiveAgentPortForCollector=20800" sets 20800, while "-ArchiveAgentPortForCollector=abc"
	 * logs and keeps 20763.
	 */
	protected void initializeArchiveAgentDefaultPortForCollectors(String[] args) {
		boolean foundPortParam = false;
		
		for(int counter = 0; !foundPortParam && counter < args.length; counter++) {
			if(args[counter].startsWith(AA_PORT_FOR_COLLECTOR_PARAM_PREFIX)) {
				foundPortParam = true;
				int portValueStartIndex = AA_PORT_FOR_COLLECTOR_PARAM_PREFIX.length();
				String aaPortForCollectorStr = args[counter].substring(portValueStartIndex);
				try {
					archiveAgentCollectorDataDefaultPort = Integer.parseInt(aaPortForCollectorStr);
				} catch (Throwable t) {
					Log.log("Could not parse archive agent collector port passed as parameter");
				}
			}
		}
	}
	
	public int getArchiveAgentCollectorDataDefaultPort() {
		return archiveAgentCollectorDataDefaultPort;
	}
}
