package com.sydalia.javaperf.i3installer;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.oro.text.perl.Perl5Util;

/**
 * General installer functions and definitions.
 *
 */
public abstract class AbstractJ2EEComponent {

	protected String installDir = null;
	protected Log log = null;
	static boolean debug = false;
	int outputCount = 1;
	private String currentStepStatus = null;
	private String currentStepName = null;
	private String currentStepDescription = null;
	String fileExtension = ".sh";
	String otherFileExtension = ".sh";
	boolean calledFromSimulator = false;

	private HashSet appServerVendor = null;
	private HashSet appServerVersionWebLogic = null;
	private HashSet appServerVersionWebSphere = null;
	private HashSet appServerVersionJrun = null;
	private HashSet appServerVersionOracle = null;
	private HashSet appServerVersionOther = null;
	private HashSet instrumentationLevels = null;

	public InstallerStatus installerStatus = null;
	protected BufferedReader parameterReader = null;

	/**
	 * Constructor.
	 */
	public AbstractJ2EEComponent() throws InstallerException {
	}

	/**
	 * Prepares the installer in a fixed order: parameter reader, simulator flag, install
	 * directory, status file, file logging, OS check, then the accepted value sets. The status
	 * file and logs sit under the install directory, so it must be known before either is touched.
	 */
	protected void initialize( String[] args ) throws InstallerException {
		// A reader set beforehand by a subclass or test is kept; otherwise parameters come from
		// standard input.
		if ( null == this.parameterReader ) {
			this.parameterReader = new BufferedReader( new InputStreamReader( System.in ) );
		}

		// Must come before reading any parameter, because the flag selects the '^'-terminated read
		// path in getNextParameter.
		this.calledFromSimulator = this.getSimulatorStatus( args );

		// An install directory set earlier through setInstallDir is kept and not read from input.
		if ( null == this.installDir ) {
			this.installDir = this.readInstallDirParameter();
		}
		this.initializeInstallerStatus();

		// In order get file logging enabled in case of failure, we need the
		// install directory, so we must get it first.
		this.enableFileLogging( this.getI3LogsDir() );

		// Check OS.
		this.verifyValidOS();

		// fileExtension is the script extension for this platform and otherFileExtension the other
		// one. On Windows they become ".bat" and ".sh"; elsewhere ".sh" and ".bat".
		// configureSetEnv relies on the two differing.
		if ( this.isWin32() ) {
			this.fileExtension = ".bat";
		} else {
			this.otherFileExtension = ".bat";
		}

		// Accepted values are matched exactly and case-sensitively, because HashSet.contains uses
		// String.equals; "high" does not match "HIGH".
		this.appServerVendor = new HashSet();
		this.appServerVendor.add( "WEBLOGIC" );
		this.appServerVendor.add( "WEBSPHERE" );
		this.appServerVendor.add( "JRUN" );
		this.appServerVendor.add( "ORACLE9IAS" );
		this.appServerVendor.add( "TOMCAT" );
		this.appServerVendor.add( "OTHER" );

		this.appServerVersionWebLogic = new HashSet();
		this.appServerVersionWebLogic.add( "7.0" );
		this.appServerVersionWebLogic.add( "8.1" );

		this.appServerVersionWebSphere = new HashSet();
		this.appServerVersionWebSphere.add( "5.0" );

		this.appServerVersionJrun = new HashSet();
		this.appServerVersionJrun.add( "3.x" );

		this.appServerVersionOracle = new HashSet();
		this.appServerVersionOracle.add( "9.0.2.x (Enterprise Edition)" );
		this.appServerVersionOracle.add( "9.0.3.0.0 (Enterprise Edition)" );
		this.appServerVersionOracle.add( "9.0.2.x (OC4J standalone)" );
		this.appServerVersionOracle.add( "9.0.3.0.0 (OC4J standalone)" );

		this.appServerVersionOther = new HashSet();
		this.appServerVersionOther.add( "Other" );

		this.instrumentationLevels = new HashSet();
		this.instrumentationLevels.add( "VERYLOW" );
		this.instrumentationLevels.add( "LOW" );
		this.instrumentationLevels.add( "MEDIUM" );
		this.instrumentationLevels.add( "HIGH" );
	}

	/**
	 * Returns the status of the simulator flag. If the first command line argument is "-simulator",
	 * true is returned, otherwise false is returned.
	 *
	 * @param args the command line arguments.
	 * @return true if the simulator flag is enabled.
	 */

	public boolean getSimulatorStatus( String args[] ) {
		try {
			// Any failure in the check, such as an empty or null args array, is swallowed and
			// treated as not running under the simulator.
			if ( !args[ 0 ].equals( "-simulator" ) ) {
				return false;
			} else {
				Log.log( "Detected Simulator instantiation", "Debug" );
				return true;
			}
		} catch ( Exception e ) {
		}
		return false;
	}

	/**
	 * Checks to see if given path is a valid, existing directory.
	 *
	 * @param installDir path to check.
	 * @return true if the path is a directory and exists.
	 */
	public boolean validDirectory( String installDir ) {
		// A null path makes the File constructor throw NullPointerException, which is not caught
		// here.
		File file = new File( installDir );

		return file.exists() && file.isDirectory();
	}

	/**
	 * Determines whether the current system is an MS Windows machine.
	 *
	 * @return <tt>true</tt> if the current os.name system property identifies
	 * the system as an MS Windows system.
	 */
	public boolean isWin32() {
		boolean isWindows = false;

		// The check is a substring test on os.name, so any name containing "Windows" counts.
		if ( this.getOsName().indexOf( "Windows" ) != -1 )
			isWindows = true;

		return isWindows;
	}

	/**
	 * Determines whether the current system is a 64-bit Linux machine.
	 *
	 * @return <tt>true</tt> if the current system properties identifies the
	 * system as a 64-bit Linux system.
	 */
	public boolean isLinux64() {
		boolean isLinux64 = false;

		// This needs both Linux and an os.arch containing "amd64". Other 64-bit architectures
		// return false.
		if ( this.isLinux() && this.getOsArch().indexOf( "amd64" ) != -1 )
			isLinux64 = true;

		return isLinux64;
	}

	/**
	 * Determines whether the current system is a 64-bit Windows machine.
	 *
	 * @return <tt>true</tt> if the current system properties identifies the
	 * system as a 64-bit Windows system.
	 */
	public boolean isWin64() {
		boolean isWindows = false;

		if ( this.getOsName().indexOf( "Windows" ) != -1 && this.getOsArch().indexOf( "amd64" ) != -1 )
			isWindows = true;

		return isWindows;
	}

	/**
	 * Determines whether the current system is any kind of Unix machine.
	 *
	 * @return <tt>true</tt> if the current os.name system property identifies
	 * the system as any kind of Unix system (Solaris, Linux, HP-UX, AIX).
	 */
	public boolean isUnix() {
		boolean isUnix = false;

		// Windows and any OS name not listed here are not Unix. Linux is covered through isLinux.
		if ( this.getOsName().indexOf( "SunOS" ) != -1 || this.getOsName().indexOf( "HP-UX" ) != -1 || this.getOsName().indexOf( "AIX" ) != -1 || this.isLinux() )

			isUnix = true;

		return isUnix;
	}

	/**
	 * Determines whether the current system is a Solaris machine.
	 *
	 * @return <tt>true</tt> if the current os.name system property identifies
	 * the system as a Solaris system.
	 */
	public boolean isSolaris() {
		boolean isSolaris = false;

		if ( this.getOsName().indexOf( "SunOS" ) != -1 )
			isSolaris = true;

		return isSolaris;
	}

	/**
	 * Determines whether the current system is a Linux machine.
	 *
	 * @return <tt>true</tt> if the current os.name system property identifies
	 * the system as a Linux system.
	 */
	public boolean isLinux() {
		return ( this.getOsName().indexOf( "Linux" ) != -1 );
	}

	public String getOsName() {
		return BootstrapProperties.getInstance().getProperty( "os.name" );
	}

	public String getOsArch() {
		return BootstrapProperties.getInstance().getProperty( "os.arch" );
	}

	public boolean isSolaris27() {
		boolean isMatch = false;

		// This is a substring test on os.version, so any version string containing "5.7" matches,
		// not only an exact "5.7".
		if ( this.osVersion().indexOf( "5.7" ) != -1 )
			isMatch = true;

		return isMatch;
	}

	public boolean isSolaris28() {
		boolean isMatch = false;

		if ( this.osVersion().indexOf( "5.8" ) != -1 )
			isMatch = true;

		return isMatch;
	}

	public boolean isSolaris29() {
		return ( this.osVersion().indexOf( "5.9" ) != -1 );
	}

	public boolean isSolaris210() {
		// "5.10" also contains "5.1", so a check for "5.1" would match here as well. The exact
		// version strings are not compared.
		return ( this.osVersion().indexOf( "5.10" ) != -1 );
	}

	public boolean isAIX() {
		boolean isMatch = false;

		if ( this.getOsName().indexOf( "AIX" ) != -1 )
			isMatch = true;

		return isMatch;
	}

	public boolean isAIX64() {
		boolean isMatch = false;

		if ( this.getOsName().indexOf( "AIX" ) != -1 && this.getOsArch().indexOf( "ppc64" ) != -1 )
			isMatch = true;

		return isMatch;
	}

	public boolean isAIX5() {
		// This is a prefix test, so "5.1" and "5.3" both match, but "6.1" does not.
		return this.isAIX() && this.osVersion().startsWith( "5." );
	}

	public boolean isHPUX() {
		boolean isMatch = false;

		if ( this.getOsName().indexOf( "HP-UX" ) != -1 )
			isMatch = true;

		return isMatch;
	}

	public boolean isHPUXItanium() {
		boolean isMatch = false;

		// os.arch must contain "IA64" in upper case; the comparison is case-sensitive.
		if ( this.getOsName().indexOf( "HP-UX" ) != -1 && this.getOsArch().indexOf( "IA64" ) != -1 )
			isMatch = true;

		return isMatch;
	}

	public String osVersion() {
		return BootstrapProperties.getInstance().getProperty( "os.version" );
	}

	protected String getHostName() {
		String hostName = null;
		try {
			// If the local host cannot be resolved, this falls back to "localhost" instead of
			// failing the install.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch ( Exception e ) {
			Log.log( "Unable to determine hostname. Using 'localhost'. Installer continuing", "Debug" );
			hostName = "localhost";
		}
		return hostName;
	}

	protected String getMetricsDir() {
		// All product directories hang off getJ2EEInstallDir, which ends in a separator. The
		// constants are therefore appended without a leading separator.
		return ( this.getJ2EEInstallDir() + InstallerConstants.BASE_METRICS_DIR );
	}

	protected String getConfigDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.CONFIGDIR );
	}

	protected String getPjaDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.PJADIR );
	}

	protected String getJakartaDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.JAKARTADIR );
	}

	protected String getBinDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.BINDIR );
	}

	protected String getLogsDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.LOGSDIR );
	}

	protected String getMysqlDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.MYSQLDIR );
	}

	protected String getMysqlScriptDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.MYSQLSCRIPTDIR );
	}

	protected String getOracleDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.ORACLEDIR );
	}

	protected String getLibDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.LIBDIR );
	}

	protected String getSamplesDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.SAMPLESDIR );
	}

	protected String getCacheDataDir() {
		return ( this.getJ2EEInstallDir() + InstallerConstants.CACHEDATADIR );
	}

	protected String getI3LogsDir() {
		// installDir always ends with a separator when it comes from readInstallDirParameter, so
		// "logs" is appended directly. A value passed to setInstallDir must follow the same rule.
		return ( this.getInstallDir() + "logs" + File.separator );
	}

	protected String getJ2EEInstallDir() {
		// For example, installDir "/opt/i3/" gives "/opt/i3/products/j2ee/".
		return ( this.installDir + "products" + File.separator + "j2ee" + File.separator );
	}

	protected String getJRELibDir() {
		return ( this.installDir + "java" + File.separator + "JRE" + File.separator + "lib" + File.separator );
	}

	protected String getJ2EEInstallDirNoEndSlash() {
		return ( this.installDir + "products" + File.separator + "j2ee" );
	}

	protected String getInstallDir() {
		return this.installDir;
	}

	public void setInstallDir( String i3home ) {
		this.installDir = i3home;
	}

	public void initializeInstallerStatus() {
		// The status file lives in the j2ee logs directory under installDir, so installDir must be
		// set before this is called.
		this.installerStatus = InstallerStatus.getInstallerStatus( this.getLogsDir() + "Installer_status.dat" );
	}

	/**
	 * Reads the INSTALL_HOME parameter and adds a trailing separator if it is missing. For
	 * example, "/opt/i3" becomes "/opt/i3/". Any failure is reported with code 4106 and rethrown,
	 * so a null return is never seen by the caller.
	 */
	protected String readInstallDirParameter() throws InstallerException {
		String tempString = null;
		try {
			tempString = this.getNextParameter( "INSTALL_HOME", this.parameterReader );
			if ( !tempString.endsWith( File.separator ) ) {
				tempString = tempString + File.separator;
			} // end of if ()

			// The directory must already exist; the installer never creates it.
			if ( !this.validDirectory( tempString ) ) {
				System.err.println( "Not valid directory" );
				System.err.println( "installdir: " + tempString );
				throw new InstallerException( false );
			}
		} catch ( InstallerException j2eeException ) {
			this.checkError( j2eeException, "4106" );
		} // end of try-catch

		return ( tempString );
	}

	/**
	 * Helper function for parsing user-entered parameters.
	 *
	 * @param expectedKey the expected key for the given parameter
	 * @param reader BufferedReader connected to StdIn
	 * @return The value of the parameter read from StdIn
	 */
	protected String getNextParameter( String expectedKey, BufferedReader reader ) throws InstallerException {
		return this.getNextParameter( expectedKey, reader, false );
	}

	/**
	 * Reads key/value lines until end of input. Any exception ends the read silently and returns
	 * the pairs collected so far. A later duplicate key overwrites the earlier value. The
	 * allowNulls argument is not used; nulls are always allowed.
	 */
	protected HashMap readAllParams( BufferedReader reader, boolean allowNulls ) throws InstallerException {
		HashMap params = new HashMap();

		try {
			CommandParameter cp = this.getNextParameter( reader, true );

			while ( cp != null ) {
				params.put( cp.getKey(), cp.getValue() );
				cp = this.getNextParameter( reader, true );
			}
		} catch ( Exception e ) {
		}

		return params;
	}

	/**
	 * Helper function for parsing user-entered parameters
	 *
	 * @param expectedKey the expected key for the given parameter
	 * @param reader BufferedReader connected to StdIn
	 * @param allowNulls true if a null value is allowed.
	 * @return The value of the parameter read from StdIn
	 */
	protected String getNextParameter( String expectedKey, BufferedReader reader, boolean allowNulls ) throws InstallerException {
		StringTokenizer st = null;
		String tempString = null;
		String key = null;
		String value = null;
		// In simulator mode a parameter can hold at most 255 bytes, including the '^'. Longer
		// input runs past the array and throws ArrayIndexOutOfBoundsException, which is not caught
		// here.
		byte[] input = new byte[ 255 ];
		int inputIndex = 0;

		try {
			// The simulator terminates each parameter with '^'.
			if ( this.calledFromSimulator ) {
				// Reads one byte at a time straight from System.in, bypassing the reader. The
				// return value is ignored, so at end of stream the loop keeps checking a zero byte
				// that was never written.
				System.in.read( input, 0, 1 );

				while ( input[ inputIndex ] != '^' ) {
					inputIndex++;
					System.in.read( input, inputIndex, 1 );
				}
				tempString = new String( input );
				// Drops the '^' and the unused zero bytes of the buffer.
				tempString = tempString.substring( 0, inputIndex );
			} else {
				tempString = reader.readLine();
			}

			try {
				st = new StringTokenizer( tempString, " " );
				key = StringUtilities.upper( st.nextToken() );
				// A line holding only a key, such as "KEY", has no character after it. substring
				// then throws StringIndexOutOfBoundsException, which is reported as error 4114
				// rather than as a missing value.
				value = tempString.substring( key.length() + 1, tempString.length() );

				if ( !key.equals( expectedKey ) ) {
					throw new InstallerException( "Expected: '" + expectedKey + "'. Found: '" + key + "'. ", false );
				}
			} catch ( NullPointerException npe ) {
				if ( !allowNulls ) {
					Log.log( "A null key/value input string was detected when nulls were not allowed." + "Expected key: " + expectedKey, "Debug" );
					this.reportError( "4131" );
					throw new InstallerException( true );
				}

				value = null;
			} // end of try-catch
		} catch ( InstallerException j2eeException ) {
			// The flag stops the same failure from being reported twice as it passes up through
			// nested handlers.
			if ( !j2eeException.hasBeenReported() ) {
				this.reportError( "4131", j2eeException.getMessage() );
				j2eeException.setReported();
			} // end of if ()

			throw j2eeException;

		} catch ( NoSuchElementException nsee ) {
			// A blank line or one of only spaces has no token. This exception is thrown
			// unreported, so the caller's checkError reports it.
			throw new InstallerException( "Value element missing. ", false );

		} catch ( StringIndexOutOfBoundsException ioobe ) {
			this.reportError( "4114", ioobe.toString() );
			throw new InstallerException( true );

		} catch ( IOException ioe ) {
			// IOException includes FileNotFoundException
			StringBuffer message = new StringBuffer( "An instance with the specified JVM_ID has already been created. " );
			message.append( "Use a different JVM_ID." );

			if ( null != ioe.getMessage() ) {
				message.append( ": " );
				message.append( ioe.getMessage() );
			}

			this.reportError( "4115", message.toString() );
			throw new InstallerException( true );

		} catch ( NullPointerException npe ) {
			Log.log( "NPE raised during parsing of parameter.  Expected to find '" + expectedKey + "'", "Debug" );
			this.reportError( "4131" );
			throw new InstallerException( true );
		} // end of try-catch

		return ( value );
	}

	/**
	 * Helper function for parsing user-entered parameters
	 *
	 * @param reader BufferedReader connected to StdIn
	 * @param allowNulls true if a null value is allowed.
	 * @return The key and value of the parameter read from StdIn
	 */
	protected CommandParameter getNextParameter( BufferedReader reader, boolean allowNulls ) throws InstallerException {
		StringTokenizer st = null;
		String tempString = null;
		CommandParameter result = new CommandParameter( null, null );

		byte[] input = new byte[ 255 ];
		int inputIndex = 0;

		try {
			// The simulator terminates each parameter with '^'.
			if ( this.calledFromSimulator ) {
				System.in.read( input, 0, 1 );

				while ( input[ inputIndex ] != '^' ) {
					inputIndex++;
					System.in.read( input, inputIndex, 1 );
				}
				tempString = new String( input );
				tempString = tempString.substring( 0, inputIndex );
			} else {
				tempString = reader.readLine();
			}

			// End of input returns null rather than an empty parameter, which is what ends the
			// loop in readAllParams.
			if ( tempString == null ) {
				return ( null );
			}

			try {
				st = new StringTokenizer( tempString, " " );
				result.setKey( StringUtilities.upper( st.nextToken() ) );
				result.setValue( tempString.substring( result.getKey().length() + 1, tempString.length() ) );
			} catch ( NullPointerException npe ) {
				// With allowNulls a parse NPE keeps the result but sets its value to null. In
				// practice the null line is already caught just above.
				if ( !allowNulls ) {
					Log.log( "A null key/value input string was detected when nulls were not allowed.", "Debug" );
					this.reportError( "4131" );
					throw new InstallerException( true );
				}

				result.setValue( null );
			} // end of try-catch
		} catch ( InstallerException j2eeException ) {
			if ( !j2eeException.hasBeenReported() ) {
				this.reportError( "4131", j2eeException.getMessage() );
				j2eeException.setReported();
			} // end of if ()

			throw j2eeException;
		} catch ( NoSuchElementException nsee ) {
			throw new InstallerException( "Value element missing. ", false );
		} catch ( StringIndexOutOfBoundsException ioobe ) {
			this.reportError( "4114", ioobe.toString() );
			throw new InstallerException( true );
		} catch ( IOException ioe ) {
			// IOException includes FileNotFoundException
			StringBuffer message = new StringBuffer( "An instance with the specified JVM_ID has already been created. " );
			message.append( "Use a different JVM_ID." );

			if ( null != ioe.getMessage() ) {
				message.append( ": " );
				message.append( ioe.getMessage() );
			}

			this.reportError( "4115", message.toString() );
			throw new InstallerException( true );
		} catch ( NullPointerException npe ) {
			// Unparseable input is silently treated as no parameter.
			result = null;
		} // end of try-catch

		return ( result );
	}

	/**
	 * Reports an error; calls reportError().
	 *
	 * @param code the i3TM error code.
	 * @param description description of the error.
	 */
	protected void staticErrorReporter( String code, String description ) {
		this.reportError( code, description );
	}

	/**
	 * Handles error detected while executing installation step.<P>
	 *
	 * Called in the catch block where the error occurred.
	 *
	 * @param j2eeException The exception caught where occurred.
	 * @param code Error code to log.
	 */
	protected void checkError( InstallerException j2eeException, String code ) throws InstallerException {
		if ( !j2eeException.hasBeenReported() ) {
			// An unknown code has no entry in errorMessages, so the text starts with "null".
			this.reportError( code, ( (String) InstallerConstants.errorMessages.get( code ) ) + " " + j2eeException.getMessage() );

			j2eeException.setReported();
		} // end of if ()

		throw j2eeException;
	}

	/**
	 * Verifies that installer is being run on a valid OS.
	 *
	 * @todo Include calls to other existing is<OS> calls.
	 */
	protected void verifyValidOS() throws InstallerException {
		// AIX, HP-UX, Linux and Windows are accepted for any version, but Solaris only for 5.7 to
		// 5.10, matched by substring. Failure is reported as 4130 and the exception is marked as
		// already reported.
		if ( !this.isWin32() && !this.isSolaris27() && !this.isSolaris28() && !this.isSolaris29() && !this.isSolaris210() && !this.isLinux() && !this.isAIX() && !this.isHPUX() ) {
			this.reportError( "4130" );
			throw new InstallerException( true );
		} // end if ()
	}

	/**
	 * Updates progress status; obscures call to Log.
	 *
	 * @param progress Progress of current step.
	 * @param stepCode Code for current step.
	 * @param status Status of current step.
	 * @param description Description of current step.
	 */
	public void updateStatus( String progress, String stepCode, String status, String description ) {
		// Writes a status line of the form "+ <progress> 100 <stepCode> <status> <description>".
		// The step fields are remembered so that a later reportError can repeat them with FAIL.
		StringBuffer temp = new StringBuffer( "+" );

		this.currentStepStatus = progress;
		this.currentStepDescription = description;
		this.currentStepName = stepCode;

		temp.append( " " );
		temp.append( progress );
		temp.append( " " );
		// The second field is always the fixed total "100", against which progress is measured.
		temp.append( "100" );
		temp.append( " " );
		temp.append( stepCode );
		temp.append( " " );
		temp.append( status );
		temp.append( " " );
		temp.append( description );

		Log.log( temp.toString(), "Status" );
	}

	/**
	 * Reports error to stdout and logfile; obscures call to Log.
	 *
	 * @param errorCode The error code.
	 */
	public void reportError( String errorCode ) {
		this.reportError( errorCode, ( (String) InstallerConstants.errorMessages.get( errorCode ) ), null );
	}

	/**
	 * Reports error to stdout and logfile; obscures call to Log.
	 *
	 * @param errorCode The error code.
	 * @param debugMessage Debug message to supplement errorCode.
	 */
	public void reportError( String errorCode, String debugMessage ) {
		this.reportError( errorCode, debugMessage, null );
	}

	/**
	 * Reports error to stdout and logfile; obscures call to Log.
	 *
	 * @param errorCode The error code.
	 * @param debugMessage Debug message to supplement errorCode.
	 * @param params Array of parameters for the error message.
	 */
	public void reportError( String errorCode, String debugMessage, String[] params ) {

		StringBuffer temp = new StringBuffer();

		temp.append( "+" );
		temp.append( " " );
		temp.append( this.currentStepStatus );
		temp.append( " " );
		temp.append( "100" );
		temp.append( " " );
		temp.append( this.currentStepName );
		temp.append( " " );
		temp.append( "FAIL" );
		temp.append( " " );
		temp.append( this.currentStepDescription );
		Log.log( temp.toString() );

		temp = new StringBuffer( "+" );
		temp.append( " " );
		temp.append( "FAIL" );
		Log.log( temp.toString() );

		temp = new StringBuffer( "+" );
		temp.append( " " );
		temp.append( errorCode );
		temp.append( ":" );
		temp.append( debugMessage );
		Log.log( temp.toString() );

		if ( null != params ) {
			for ( int i = 0; i < params.length; i++ ) {
				temp = new StringBuffer( "+" );
				temp.append( "PARAM" );
				temp.append( " " );
				temp.append( params[ i ] );
				Log.log( temp.toString() );
			}
		}

		temp = new StringBuffer( "+" );
		Log.log( temp.toString() );
	}

	/**
	 * Make a file executible by all to the fullest extent of the operating
	 * system. Uses <code>chmod</code> to accomplishthis.
	 *
	 * @param file String the file to make executible
	 */
	public void makeExecutable( String file ) throws InstallerException {
		// This relies on a chmod command on the path, so it only makes sense on Unix. Callers
		// check isUnix before using it.
		this.executeCommand( new String[] { "chmod", "+x", file }, true );
	}

	/**
	 * Make a file writeable by all to the fullest extent of the operating
	 * system. Uses <code>chmod</code> to accomplish this.
	 *
	 * @param file String the file to make writeable.
	 */
	public void makeWriteable( String file ) throws InstallerException {
		this.executeCommand( new String[] { "chmod", "a+w", file }, true );
	}

	/**
	 * Executes command with default settings: waits for execution command to
	 * exit, error output is logged, debug output is logged, and exitValue is
	 * checked for success/failure of command.
	 *
	 * @param passedArgs Array of arguments for command to be executed.
	 * @param waitForIt True if execution should be held until command is
	 * complete.
	 */
	public void executeCommand( String passedArgs[], boolean waitForIt ) throws InstallerException {
		this.executeCommand( passedArgs, waitForIt, true, true );
	}

	/**
	 * Executes command with given output and error logging settings. Exit value
	 * is checked.
	 *
	 * @param passedArgs Array of arguments for command to be executed.
	 * @param waitForIt True if execution should be held until command is
	 * complete.
	 * @param enableErrorLogging Error output from command being executed will
	 * be written to log.
	 * @param enableDebugLogging Debug output from command being executed will
	 * be written to log.
	 */
	public void executeCommand( String passedArgs[], boolean waitForIt, boolean enableErrorLogging, boolean enableDebugLogging ) throws InstallerException {
		this.executeCommand( passedArgs, waitForIt, enableErrorLogging, enableDebugLogging, true );
	}

	/**
	 * Executes command with given output, error logging, and exit value
	 * settings.
	 *
	 * @param passedArgs Array of arguments for command to be executed.
	 * @param waitForIt True if execution should be held until command is
	 * complete.
	 * @param enableErrorLogging Error output from command being executed will
	 * be written to log.
	 * @param enableDebugLogging Debug output from command being executed will
	 * be written to log.
	 * @param checkExitValue If true, command success or failure will be based
	 * on exit value from excuted command.
	 */
	public void executeCommand( String[] passedArgs, boolean waitForIt, boolean enableErrorLogging, boolean enableDebugLogging, boolean checkExitValue ) throws InstallerException {
		Process process = null;
		StringBuffer debugString = new StringBuffer();
		String[] args = null;
		int exitValue = 0;

		try {
			String extension;

			if ( this.isWin32() )
				extension = ".bat";
			else
				extension = ".sh";

			File tempFile = File.createTempFile( "psje", extension );
			String installationScript = tempFile.getAbsolutePath();

			// The script is made executable before it is written. The shell reads it as an
			// argument anyway, so this is not what makes it run.
			if ( !this.isWin32() ) {
				String chmod = new StringBuffer().append( "chmod +x " ).append( tempFile ).toString();

				Process chmodProcess = Runtime.getRuntime().exec( chmod );
				chmodProcess.waitFor();
			}

			Log.log( "Executing '" + installationScript + "'...", "Debug" );
			FileWriter fw = new FileWriter( installationScript );
			PrintWriter pw = new PrintWriter( fw );

			for ( int i = 0; i < passedArgs.length; i++ ) {
				if ( this.isWin32() ) {
					pw.print( "\"" );
					// On Windows each argument is wrapped in double quotes with its backslashes
					// doubled. Embedded double quotes are left as they are.
					pw.print( this.doubleBackSlash( passedArgs[ i ] ) );
					pw.print( "\" " );
				} else {
					pw.print( this.singleQuoteForShell( passedArgs[ i ] ) );
					pw.print( " " );
				}
			}

			pw.close();
			args = new String[ 3 ];
			if ( this.isWin32() ) {
				args[ 0 ] = "cmd";
				args[ 1 ] = "/C";
			} else {
				args[ 0 ] = "/bin/sh";
				// The -x flag traces each command to stderr, so the error gobbler logs the
				// expanded command line.
				args[ 1 ] = "-x";
			}

			args[ 2 ] = installationScript;

			for ( int i = 0; i < args.length; i++ ) {
				debugString.append( args[ i ] );
				debugString.append( "|" );
			}

			process = Runtime.getRuntime().exec( args );

			// Any error message?
			StreamGobbler errorGobbler = new StreamGobbler( process.getErrorStream(), "[stderr]", enableErrorLogging );

			// Any output?
			StreamGobbler outputGobbler = new StreamGobbler( process.getInputStream(), "[stdout]", enableDebugLogging );

			// Kick them off.
			errorGobbler.start();
			outputGobbler.start();

			if ( waitForIt ) {
				exitValue = process.waitFor();

				if ( checkExitValue && exitValue != 0 ) {
					// A non-zero exit fails the install only for a step not already completed in
					// an earlier run. On a rerun over finished steps the failure is only logged.
					if ( this.installerStatus.reportableFailure( this.getCurrentStep() ) ) {
						Log.log( "Command " + debugString.toString() + " exited with error " + exitValue, "Debug" );
						this.reportError( "4131", "Internal error.  Exec() failed with error " + exitValue + ".  See debug log for details" );
						throw new InstallerException( true );
					} else {
						Log.log( "exec() failure being ignored, already completed.", "Debug" );
					}
				} else {
					// The script is removed at JVM exit only after a successful wait. A failed
					// run, or one not waited for, leaves it behind for debugging.
					tempFile.deleteOnExit();
				}
			}

			// This also runs when waitForIt is false, before the command finishes. The step counts
			// as done either way.
			this.incrementCompletionStep();
		} catch ( IOException e ) {
			Log.log( "IOException: " + e.getMessage(), "Debug" );
			e.printStackTrace( System.err );
			throw new InstallerException( "[executeCommand] " + e.getMessage() );
		} catch ( Exception e ) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			pw.println( "[executeCommand] Unknown error during execution of '" );
			pw.println( debugString.toString() );
			pw.println( "'" );
			e.printStackTrace( pw );

			try {
				// process is null if exec failed before it started. The resulting NPE is what
				// selects the "failed to start" text.
				pw.println( " Exec Exited with error: " + process.exitValue() );
			} catch ( Exception ie ) {
				pw.println( "Exec process failed to start" );
			}
			pw.close();
			Log.log( sw.toString(), "Debug" );
			throw new InstallerException( sw.toString() );
		}
	}

	/**
	 * Wraps the given argument in single quotes for a POSIX shell, so that it
	 * is passed to the command literally.
	 */
	private String singleQuoteForShell( String arg ) {
		StringBuffer quoted = new StringBuffer( "'" );
		for ( int i = 0; i < arg.length(); i++ ) {
			char c = arg.charAt( i );
			if ( c == '\'' ) {
				quoted.append( "'\\''" );
			} else {
				quoted.append( c );
			}
		}
		quoted.append( "'" );
		return quoted.toString();
	}

	/**
	 * Methods for the actual installation operations. These sometimes include
	 * more information than logged for status and are therefore useful in
	 * debugging.
	 */
	/**
	 * Renames file.
	 *
	 * @param oldName Name of existing file.
	 * @param newName Desired new name.
	 */
	public void renameFile( String oldName, String newName ) throws InstallerException {
		File oldFile = null;
		File newFile = null;

		try {
			oldFile = new File( oldName );
			newFile = new File( newName );
			// If the source is missing or the target already exists, nothing is renamed. Both
			// cases are only logged, and the step is still counted as complete.
			if ( oldFile.exists() && !newFile.exists() ) {
				if ( !oldFile.renameTo( newFile ) ) {
					// A failed rename is only an error for a step not yet completed. Its
					// InstallerException is turned into a reported 4131 error below.
					if ( this.installerStatus.reportableFailure( this.getCurrentStep() ) )
						throw new InstallerException();
					else
						Log.log( "File rename() failure being ignored, already completed.", "Debug" );
				}
			} else {
				String errMsg;
				if ( !oldFile.exists() ) {
					errMsg = "The old file " + oldName + " does not exist. Will not rename it into " + newName;
					Log.log( errMsg, "Debug" );
				} // end of if ()

				if ( newFile.exists() ) {
					errMsg = "The new file " + newName + " already exists. Will not rename " + oldName + ".";
					Log.log( errMsg, "Debug" );
				} // end of if ()
			} // end of if-else
			this.incrementCompletionStep();
		} catch ( InstallerException e ) {
			StringBuffer temp = new StringBuffer( "Rename of file " );
			temp.append( oldName );
			temp.append( " to " );
			temp.append( newName );

			if ( null == e.getMessage() )
				temp.append( " failed." );
			else {
				temp.append( " failed with message: " );
				temp.append( e.getMessage() );
			}
			this.reportError( "4131", temp.toString() );
			throw new InstallerException( true );
		}
	}

	/**
	 * Deletes the given directory and its sub-directories.
	 *
	 * @param dirPath Absolute path to directory to be deleted.
	 */
	public void deleteDirectory( String dirPath ) throws InstallerException {

		File thisDirectory = null;
		File containedFile = null;
		String[] contents = null;

		try {
			thisDirectory = new File( dirPath );
			// list() returns null for a missing path or a non-directory. The resulting NPE is
			// caught as a general exception below and goes unreported.
			contents = thisDirectory.list();

			for ( int i = 0; i < contents.length; i++ ) {
				containedFile = new File( dirPath + File.separator + contents[ i ] );
				if ( containedFile.isDirectory() ) {
					// The recursive call counts one completion step per subdirectory, so the step
					// count grows with the depth of the tree.
					this.deleteDirectory( containedFile.getAbsolutePath() );
				} else {
					if ( !containedFile.delete() ) {
						// Failure to delete a contained file is ignored.
					}
				} // End else (not delete containedFile).
			} // End for.
			// A directory can only be deleted once it is empty, so a file that could not be
			// deleted above leaves it in place. This is never reported as an error.
			if ( !thisDirectory.delete() ) {
				if ( this.installerStatus.reportableFailure( this.getCurrentStep() ) ) {
					// Failure to delete the directory is not reported.
				} else {
					Log.log( "File delete() failure being ignored, already completed.", "Debug" );
				}
			}

			this.incrementCompletionStep();
		} catch ( InstallerException e ) {
			StringBuffer temp = new StringBuffer( "[deleteDirectory] Failed to delete " );
			temp.append( e.getMessage() );

			throw new InstallerException( temp.toString() );

		} catch ( Exception e ) {
			// Errors here never reach the caller; the message built below is not logged or thrown.
			if ( this.installerStatus.reportableFailure( this.getCurrentStep() ) ) {
				e.printStackTrace( System.err );
				StringBuffer temp = new StringBuffer( "[deleteDirectory] Error detected during deletion" );
				temp.append( " of " );
				temp.append( dirPath );
				temp.append( ". " );

				if ( null == e.getMessage() )
					temp.append( e.getMessage() );
			} else {
				Log.log( "File delete failure being ignored, already completed", "Debug" );
			}
		}
	}

	/**
	 * Deletes files whose extension is one of the given extensions. This
	 * routine deletes files under the product\j2ee\bin and product\j2ee\install
	 * directories.
	 *
	 * @param fileExtensions String containing file extensions to be deleted; an
	 * empty extension matches files without extension.
	 */
	public void deleteOtherOSFiles( String[] fileExtensions )
	throws Exception {

		// Take care of files under product\j2ee\bin directory
		deleteOtherOSFiles( fileExtensions, new File( this.getBinDir() ) );

		// Take care of files under product\j2ee\install directory
		deleteOtherOSFiles( fileExtensions, new File( this.getJ2EEInstallDir() + File.separator + "install" ) );

	} // End of function deleteOtherOSFiles

	/**
	 * Deletes files in the given directory whose extension is one of the given
	 * extensions.
	 *
	 * @param fileExtensions String containing file extensions to be deleted; an
	 * empty extension matches files without extension.
	 * @param dir The directory which files are checked for deletion.
	 */
	protected void deleteOtherOSFiles( final String[] fileExtensions, File dir ) throws Exception {

		if ( dir == null || !dir.isDirectory() )
			return;

		File[] files = dir.listFiles( new FilenameFilter() {

			public boolean accept( File dir, String name ) {

				// The first dot marks the extension check, but matching below uses endsWith.
				// ".tar.gz" therefore matches the extension ".gz", and a name starting with a dot
				// counts as having an extension.
				int dotIndex = name.indexOf( "." );

				if ( dotIndex == -1 ) // file without extension
				{
					for ( int i = 0; i < fileExtensions.length; i++ ) {
						if ( fileExtensions[ i ].equals( "" ) ) // an empty extension selects files without extension
						{
							return true;
						}
					}
				} else // file with extension
				{
					for ( int i = 0; i < fileExtensions.length; i++ ) {
						// An empty entry only selects names without any dot; it is skipped here so
						// it cannot match every file through endsWith("").
						if ( !fileExtensions[ i ].equals( "" ) && name.endsWith( fileExtensions[ i ] ) ) {
							return true;
						}
					}
				}

				return false;
			}
		} );

		if ( files != null && files.length > 0 ) {
			for ( int i = 0; i < files.length; i++ ) {
				// Each deleted file counts as its own completion step through deleteFile.
				this.deleteFile( files[ i ].getCanonicalPath() );
			}
		}

	}

	/**
	 * Deletes file.
	 *
	 * @param filePath Name of existing file.
	 */
	public void deleteFile( String filePath ) throws InstallerException {
		File file = new File( filePath );
		// A failed delete, including a file that does not exist, is only logged. The step is still
		// counted as complete.
		if ( !file.delete() ) {
			if ( this.installerStatus.reportableFailure( this.getCurrentStep() ) ) {
				Log.log( "Delete of " + filePath + " failed. Reason unknown.", "Debug" );
			} else {
				Log.log( "File delete() failure being ignored(test3), already completed.", "Debug" );
			}
		}
		this.incrementCompletionStep();
	}

	/**
	 * Copies file, converting all end-of-line characters to the appropriate end-of-line character for the platform.
	 *
	 * @param oldName Name of existing file.
	 * @param newName Desired new name.
	 */
	public void copyAsciiFile( String oldName, String newName ) throws InstallerException {
		File oldFile = null;
		BufferedReader reader = null;
		PrintWriter writer = null;
		String inputString = null;

		try {
			oldFile = new File( oldName );
			reader = new BufferedReader( new FileReader( oldFile ) );
			writer = new PrintWriter( new BufferedWriter( new FileWriter( newName ) ) );

			// readLine strips the line endings and println writes the platform's line separator.
			// Text is decoded and encoded in the platform default charset, so binary files are
			// corrupted.
			inputString = reader.readLine();

			while ( inputString != null ) {
				writer.println( inputString );
				inputString = reader.readLine();
			}

			// The writer must be closed to flush the buffered output. On an exception neither
			// stream is closed.
			writer.close();
			reader.close();

			this.incrementCompletionStep();
		}
		// Will catch FileNotFoundException, etc, here.
		catch ( Exception e ) {
			// Copy failures are fatal only for a step not already completed; on a rerun they are
			// only logged.
			if ( this.installerStatus.reportableFailure( this.getCurrentStep() ) ) {
				StringBuffer temp = new StringBuffer( "[copyAsciiFile] Error detected during copy of " );
				temp.append( oldName );
				temp.append( " to " );
				temp.append( newName );
				temp.append( ". " );

				if ( null != e.getMessage() )
					temp.append( e.getMessage() );

				throw new InstallerException( temp.toString() );
			} else {
				Log.log( "copyAsciiFile() failure being ignored, already completed.", "Debug" );
			}
		}
	}

	/**
	 * Edit the text of an existing file.
	 *
	 * @param fileName Name of existing file.
	 * @param oldString String to be replaced.
	 * @param newString String to replace oldString.
	 */
	public void editFile( String fileName, String oldString, String newString ) throws InstallerException {
		this.editFile( fileName, oldString, newString, true );
	}

	/**
	 * Edit the text of an existing file.
	 *
	 * @param fileName Name of existing file.
	 * @param oldString String to be replaced.
	 * @param newString String to replace oldString.
	 * @param isCleanInstall Stage only performed on fresh install, not
	 * reinstall.
	 */
	public void editFile( String fileName, String oldString, String newString, boolean isCleanInstall ) throws InstallerException {
		File oldFile = null;
		File newFile = null;
		String inputString = null;

		Perl5Util patternMatcher = new Perl5Util();

		try {
			oldFile = new File( fileName );
			// The output goes to a sibling file with the suffix "_precise.tmp", which then
			// replaces the original.
			newFile = new File( fileName + "_precise.tmp" );
			BufferedReader bufferedReader = new BufferedReader( new FileReader( oldFile.getCanonicalPath() ) );
			PrintWriter printWriter = new PrintWriter( new BufferedWriter( new FileWriter( newFile.getCanonicalPath() ) ) );

			inputString = bufferedReader.readLine();

			// Backslashes in the replacement string are doubled so they
			// survive the substitution.
			newString = this.doubleBackSlash( newString );

			// If you have a $ in the string, you will need
			// to put in an extra "\" character.
			// E.g., $NUMERIC -> \$NUMERIC
			newString = this.backSlashDollar( newString );
			oldString = this.backSlashDollar( oldString );

			while ( inputString != null ) {
				// The match and the substitution both use the 'i' flag, so the replacement ignores
				// case. The 'g' flag replaces every occurrence on the line.
				if ( patternMatcher.match( new StringBuffer().append( "~" ).append( oldString ).append( "~i" ).toString(), inputString ) )
					inputString = patternMatcher.substitute( new StringBuffer().append( "s~" ).append( oldString ).append( "~" ).append( newString ).append( "~gi" ).toString(), inputString );
				printWriter.println( inputString );
				inputString = bufferedReader.readLine();
			}

			bufferedReader.close();
			printWriter.close();
			// The result of delete is ignored. A failed rename is raised as an error, and the
			// edited text stays in the temporary file.
			oldFile.delete();
			if ( !newFile.renameTo( oldFile ) )
				throw new InstallerException( "Rename of " + newFile.getPath() + " to " + fileName + " failed." );

			// Only clean installs count a completion step or treat a failure as fatal. Otherwise
			// every failure is only logged.
			if ( isCleanInstall == true )
				this.incrementCompletionStep();
		}
		// Will catch FileNotFoundException, etc, here.
		catch ( Exception e ) {
			if ( isCleanInstall == true && this.installerStatus.reportableFailure( this.getCurrentStep() ) ) {
				Log.log( e.toString(), "Debug" );

				StringBuffer temp = new StringBuffer( "[editFile] Error detected during editing of " );
				temp.append( fileName );
				temp.append( ". " );

				if ( null != e.getMessage() )
					temp.append( e.getMessage() );

				throw new InstallerException( temp.toString() );
			} else {
				Log.log( "editFile() failure being ignored, already completed.", "Debug" );
			}
		}
	}

	/**
	 * Doubles every backslash in the given string.
	 */
	public String doubleBackSlash( String convertMe ) {
		String BACKSLASH = "\\";
		StringBuffer temp = new StringBuffer( convertMe );
		int slashIndex = 0;
		boolean stillSearching = true;

		while ( stillSearching ) {
			slashIndex = temp.toString().indexOf( BACKSLASH, slashIndex );
			if ( slashIndex == -1 )
				stillSearching = false;
			else {
				temp.insert( slashIndex, BACKSLASH );
				slashIndex = slashIndex + 2;
			}
		}
		return temp.toString();
	}

	/**
	 * Adds a back slash (\) before dollar symbol ($) in UNIX related variables
	 * ($NUMERIC, $SPM_INSTRUMENTATION_LEVEL, $CATALINA_HOME_LINUX, etc).
	 *
	 * @param convertMe The string need to be converted with back slash before
	 * dollar symbol ($).
	 * @return The converted string with back slash before dollar symbol ($).
	 */
	public String backSlashDollar( String convertMe ) {
		String BACKSLASH = "\\";
		String DOLLAR = "$";
		StringBuffer temp = new StringBuffer( convertMe );
		int dollarIndex = 0;
		boolean stillSearching = true;

		while ( stillSearching ) {
			dollarIndex = temp.toString().indexOf( DOLLAR, dollarIndex );
			if ( dollarIndex == -1 )
				stillSearching = false;
			else {
				temp.insert( dollarIndex, BACKSLASH );
				dollarIndex = dollarIndex + 2;
			}
		}
		return temp.toString();
	}

	/**
	 * Method to validate the String representing the instrumentation level as
	 * given by the user input parameter.
	 *
	 * @param level String representation of the instrumentation level to be
	 * validated.
	 *
	 * @return a boolean value indicating whether (true) or not (false) the
	 * given value was a legal instrumentation level from the standpoint of the
	 * installer. Legal states are currently defined as those which HashSet
	 * instrumentationLevels currently contains.
	 */
	public boolean validateInstrumentationLevel( String level ) {
		// Calling this before initialize throws NullPointerException, because the set is only
		// built there.
		return this.instrumentationLevels.contains( level );
	}

	public void enableFileLogging( String path ) throws InstallerException {
		try {
			Log.enableFileLogging( path );
		} catch ( InstallerException j2eeException ) {
			this.reportError( "4106", "Error setting up file logging. " + j2eeException.getMessage() );
			throw j2eeException;
		} // end of try-catch
	}

	/**
	 * The debug flag is set only when "-debug" is the second argument. Fewer arguments leave it
	 * unchanged.
	 */
	protected static void checkDebugStatus( String args[] ) {
		try {
			if ( args[ 1 ].equals( "-debug" ) ) {
				debug = true;
			}
		} catch ( Exception e ) {}
	}

	protected void cleanup() {
		// Save InstallerStatus object.
		try {
			this.installerStatus.setInstallDir( this.getJ2EEInstallDir() );
			this.installerStatus.saveInstallerStatus();
		}
		// Report error.
		catch ( InstallerException e ) {
			e.printStackTrace( System.err );
			this.reportError( "4131", e.getMessage() );
		}
	}

	/**
	 * @return Returns the completionStep.
	 */
	public int getCompletionStep() {
		return this.installerStatus.getCompletionStep();
	}

	/**
	 * Increments step upon successful completion.
	 */
	public void incrementCompletionStep() {
		this.installerStatus.incrementCompletionStep();
	}

	/**
	 * Returns step to be executed next.
	 */
	public int getCurrentStep() {
		// The current step is always one past the last completed step. reportableFailure compares
		// against it to skip errors in steps finished in an earlier run.
		return this.installerStatus.getCompletionStep() + 1;
	}

	/**
	 * Configures the setEnv script for PAR mode installation if it is not
	 * already installed as FP mode.
	 */
	protected void configureSetEnv() throws InstallerException {
		try {
			// The platform's setEnv script is renamed into place and the other platform's copy is
			// deleted. This happens only when FP mode is not already installed.
			if ( !this.installerStatus.isFpInstalled() ) {
				this.renameFile( this.getBinDir() + "setEnv_install" + this.fileExtension, this.getBinDir() + "setEnv" + this.fileExtension );
				this.deleteFile( this.getBinDir() + "setEnv_install" + this.otherFileExtension );
			}
		}
		catch ( InstallerException e ) {
			Log.log( "Error during configuration of setEnv.sh script ", "Debug" );
			this.checkError( e, "4131" );
		}

	}

	/**
	 * Sets file permissions for FP mode installation.
	 *
	 * @param mySQLExists true if mySQL exists on the system.
	 */
	protected void setFPProtections( boolean mySQLExists ) throws InstallerException {

		// Permission failures end the remaining chmods but never fail the install; they are only
		// logged. Each chmod counts as one completion step through executeCommand.
		try {
			if ( this.isUnix() ) {
				this.makeExecutable( this.getBinDir() + "adminIndepthJ2EE.sh" );
				this.makeExecutable( this.getBinDir() + "setEnv.sh" );
				this.makeExecutable( this.getBinDir() + "loadDemoData.sh" );
				this.makeExecutable( this.getBinDir() + "startIndepth.sh" );
				this.makeExecutable( this.getBinDir() + "stopIndepth.sh" );
				this.makeExecutable( this.getBinDir() + "startMySQL.sh" );
				this.makeExecutable( this.getBinDir() + "stopMySQL.sh" );
				this.makeExecutable( this.getBinDir() + "startFP.sh" );
				this.makeExecutable( this.getBinDir() + "stopFP.sh" );
				this.makeExecutable( this.getBinDir() + "ps_control.sh" );
				this.makeExecutable( this.getMysqlScriptDir() + "initializeDatabase.sh" );

				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_action_items.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_uninstall_action_items.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_detect_application_server_types.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_detect_app_servers.sh" );

				// The j2ee directory itself is made 755 without -R, while logs and etc are made
				// 777 recursively.
				this.executeCommand( new String[] { "chmod", "755",
					this.getJ2EEInstallDir()
				}, true );

				this.executeCommand( new String[] { "chmod", "-R", "777",
					this.getJ2EEInstallDir() + "logs"
				}, true );

				this.executeCommand( new String[] { "chmod", "-R", "777",
					this.getJ2EEInstallDir() + "etc"
				}, true );

				// The recursive 755 on bin runs after the individual +x calls, so its modes are
				// the final ones.
				this.executeCommand( new String[] { "chmod", "-R", "755",
					this.getJ2EEInstallDir() + "bin"
				}, true );

				this.executeCommand( new String[] { "chmod", "777",
					this.getJ2EEInstallDir() + "etc/apl/jvms"
				}, true );

				if ( mySQLExists ) {
					this.makeExecutable( this.getMysqlDir() + "scripts/mysql_install_db" );
				}
			}
		} catch ( InstallerException e ) {
			Log.log( "Installation step " + this.installerStatus.getCompletionStep() + " failed. " + "Installation will continue but might require manual chmods.", "Debug" );
		}

	}

	/**
	 * Sets file permissions for PAR mode installation.
	 *
	 * @param mySQLExists true if mySQL exists on the system.
	 */
	protected void setCollectorProtections( boolean mySQLExists ) throws InstallerException {
		// This is the PAR-mode counterpart of setFPProtections, with a larger set of scripts.
		// Failures stop the remaining steps but are only logged.
		try {
			if ( this.isUnix() ) {
				this.makeExecutable( this.getBinDir() + "apl" );
				this.makeExecutable( this.getBinDir() + "adminIndepthJ2EE.sh" );
				this.makeExecutable( this.getBinDir() + "setEnv.sh" );
				this.makeExecutable( this.getBinDir() + "startCollector.sh" );
				this.makeExecutable( this.getBinDir() + "stopCollector.sh" );
				this.makeExecutable( this.getBinDir() + "startIndepth.sh" );
				this.makeExecutable( this.getBinDir() + "stopIndepth.sh" );
				this.makeExecutable( this.getBinDir() + "ps_control.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_action_items.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_uninstall_action_items.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_detect_application_server_types.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_detect_app_servers.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_uninstall.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_pre_uninstall_action_items.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_uninstall_websphere_jvm.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_uninstall_jvm_callback.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_install_websphere_jvm.sh" );
				this.makeExecutable( this.getJ2EEInstallDir() + "install/psje_automatic_action_items.sh" );

				this.executeCommand( new String[] { "chmod", "-R", "777",
					this.getJ2EEInstallDir() + "cache"
				}, true );

				this.executeCommand( new String[] { "chmod", "755",
					this.getJ2EEInstallDir()
				}, true );

				this.executeCommand( new String[] { "chmod", "-R", "777",
					this.getJ2EEInstallDir() + "logs"
				}, true );

				this.executeCommand( new String[] { "chmod", "-R", "777",
					this.getJ2EEInstallDir() + "etc"
				}, true );

				this.executeCommand( new String[] { "chmod", "-R", "755",
					this.getJ2EEInstallDir() + "bin"
				}, true );

				this.executeCommand( new String[] { "chmod", "a+w",
					this.getJ2EEInstallDir() + "lib"
				}, true );

				this.executeCommand( new String[] { "chmod", "a+w",
					this.getJ2EEInstallDir() + "smartlink"
				}, true );

				this.executeCommand( new String[] { "chmod", "a+w",
					this.getJ2EEInstallDir() + "tac"
				}, true );

				this.executeCommand( new String[] { "chmod", "a+w",
					this.getJ2EEInstallDir() + "tac/tac_trim"
				}, true );

				this.executeCommand( new String[] { "chmod", "a+w",
					this.getJ2EEInstallDir() + "config"
				}, true );

				this.executeCommand( new String[] { "chmod", "a+w",
					this.getJ2EEInstallDir() + "config/collector.xml"
				}, true );

				if ( mySQLExists ) {
					this.makeExecutable( this.getMysqlDir() + "scripts/mysql_install_db" );
				}
			} // end if (this.isUnix())
		} // end try block
		catch ( InstallerException e ) {
			Log.log( "Installation step " + this.installerStatus.getCompletionStep() + " failed. " + "Installation will continue but might require manual chmods.", "Debug" );
		} // end catch InstallerException
	}

	/**
	 * Obfuscates input parameter.
	 *
	 * @param clearText Clear text from command line.
	 * @return Obfuscated value; for log output only.
	 */
	protected String obfuscate( String clearText ) {
		// Replaces every character with '*', so only the length remains. For example, "secret"
		// becomes "******". A null input gives null.
		String obfText = null;

		if ( null != clearText ) {
			char[] chars = clearText.toCharArray();
			Arrays.fill( chars, '*' );
			obfText = new String( chars );
		}
		return obfText;
	}

	/**
	 * Copy the i3 jar files to the cache directory.
	 */
	public void copyI3JarsToCache() {}
}
