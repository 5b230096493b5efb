package com.sydalia.javaperf.version;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**<br>
 * Retrieves the product version information of an installation, copying the version class from
 * a server into the local upgrade directory when needed, and determines the build number from it
 * so the upgrader can identify how to upgrade the installation.<br>
 */
public class VersionUtilities implements Serializable {

    static final long serialVersionUID = 1L;

    /** the upgrade temp directory used for pre/post verions */
    public static final String TEMP_UPGRADE_DIR = "UpgradeTmp";

    /**
     * Name of the system property used for testing the upgrader.
     */
    public static final String UPGRADE_TEST_PROPERTY = "indepth.j2ee.upgrade.test";

    /**
     * Starting token for variable substitution
     */
    public static final String START_TOKEN = "${";

    /**
     * Ending token for variable substitution
     */
    public static final String END_TOKEN = "}";

    /**
     * The name of the distribution folder
     */
    static final String DISTRIBUTION_DIRECTORY_NAME = "distribution";

    /**
     * The relative path to the products/j2ee directory
     */
    static final String J2EE_RELATIVE_PATH = "products/j2ee";

    /**
     * Name of the root folder variable.
     */
    static final String I3_ROOT_FOLDER = "I3_ROOT_FOLDER";

    /**
     * The leading ../ is resolved against the root upgrade directory, because getBuildNumber
     * builds its URL through buildDistributionFile.
     */
    public static final String CURRENT_INSTALL_VERSION_PATH = "../products/j2ee/jakarta-tomcat/webapps/indepthj2ee/WEB-INF/classes";

    /**
     * The trailing slash lets DESTINATION_VERSION_FULL_FILE_NAME be formed by plain concatenation.
     * The copies write below this directory and getPreUpgradeBuildNumber loads from it, so both
     * sides must keep using this same constant.
     */
    static final String DESTINATION_VERSION_PATH = "j2ee_preupgrade_version/";

    /**
     * This must mirror the package path of VERSION_CLASS_NAME, because the class loader looks for
     * the class file under its package directories below the loader root.
     */
    static final String DESTINATION_VERSION_RELATIVE_FILE_NAME = "com/sydalia/javaperf/util/Version.class";

    static final String DESTINATION_VERSION_FULL_FILE_NAME =
        DESTINATION_VERSION_PATH + DESTINATION_VERSION_RELATIVE_FILE_NAME;

    private static final String VERSION_CLASS_NAME = "com.sydalia.javaperf.util.Version";

    private static final String VERSION_METHOD_NAME = "getVersion";

    /**
     * The empty array makes getVersion resolve to the no-argument overload.
     */
    private static final Class[] VERSION_METHOD_ARGS = {};

    /** Relative path to Version.class file */
    private static final String CLASSES_DIR_VERSION_PATH = "products/j2ee/classes/com/sydalia/javaperf/util/Version.class";

    private static final String J2C_EXECUTABLE_PATH = "products/j2ee/bin/";
    private static final String UNIX_J2C_EXECUTABLE = J2C_EXECUTABLE_PATH + "j2c";
    private static final String WINDOWS_J2C_EXECUTABLE = J2C_EXECUTABLE_PATH + "j2c.exe";

    // v6.2.1 j2c file sizes for unix, windows platforms, for builds 6585, 6634, 6777, and 6803

    private static final long AIX_621P0_J2C_SIZE = 1388619;

    /**
     * Each size must be distinct from the other patch levels of the same platform. A size shared
     * by two levels would always resolve to the earlier branch in inferBuildNumberFromJ2CFileSize.
     */
    private static final long AIX_621P1_J2C_SIZE = 1395926;

    private static final long AIX_621P2_J2C_SIZE = 1391500;

    private static final long AIX_621P3_J2C_SIZE = 1395576;

    private static final long HPUX_621P0_J2C_SIZE = 585764;

    private static final long HPUX_621P1_J2C_SIZE = 593955;

    private static final long HPUX_621P2_J2C_SIZE = 671783;

    private static final long HPUX_621P3_J2C_SIZE = 675879;

    private static final long LINUX_621P0_J2C_SIZE = 432624;

    private static final long LINUX_621P1_J2C_SIZE = 440032;

    private static final long LINUX_621P2_J2C_SIZE = 493312;

    private static final long LINUX_621P3_J2C_SIZE = 496672;

    private static final long SUN_621P0_J2C_SIZE = 537556;

    private static final long SUN_621P1_J2C_SIZE = 548388;

    private static final long SUN_621P2_J2C_SIZE = 606192;

    private static final long SUN_621P3_J2C_SIZE = 610104;

    private static final long SUN26_621P0_J2C_SIZE = 499984;

    private static final long SUN26_621P1_J2C_SIZE = 508224;

    private static final long SUN26_621P2_J2C_SIZE = 557620;

    private static final long SUN26_621P3_J2C_SIZE = 565804;

    private static final long WIN_621P0_J2C_SIZE = 1167360;

    private static final long WIN_621P1_J2C_SIZE = 1179648;

    private static final long WIN_621P2_J2C_SIZE = 1249280;

    private static final long WIN_621P3_J2C_SIZE = 1257472;

    /**
     * These are the only build numbers the size fallback can return, besides 0.
     */
    private static final int V621P0_BUILD_NUMBER = 6585;

    private static final int V621P1_BUILD_NUMBER = 6634;

    private static final int V621P2_BUILD_NUMBER = 6777;

    private static final int V621P3_BUILD_NUMBER = 6803;

    /**
     * Logger is being used for all tracing output in this class.
     */
    private static Trace trace = Trace.getInstance(VersionUtilities.class);

    /** Platform independent file utilities */
    private static FileUtilities fileUtilities = FileUtilitiesHelper.getFileUtilities();

    /**<br>
     * Private constructor; this class only offers static methods.<br>
     */
    private VersionUtilities() {
    }

    /**<br>
     * Public accessor to get the build number of the product that is currently installed.<br>
     *
     * @exception Exception on any error<br>
     *
     * @return the build number in the installed I3Home directory<br>
     */
    public static int getPostUpgradeBuildNumber() throws Throwable {
        return getBuildNumber(CURRENT_INSTALL_VERSION_PATH);
    }

    /**<br>
     * Invoke method to return the build number after copying in the destination build version file
     * for determining the build numbers of the product that will be upgraded and the product to
     * upgrade from.<br>
     *
     * @exception Exception on any error<br>
     *
     * @return the build number of the version of the class file the loader is pointed to at this
     * time.<br>
     */
    public static int getPreUpgradeBuildNumber() throws Throwable {
        // This reads whatever Version.class was last copied into the destination directory, so a
        // copy must have been made beforehand.
        return getBuildNumber(DESTINATION_VERSION_PATH);
    }

    /**
     * This method is used to determine the server build number: it first tries to copy the
     * individual file, Version.class, from the server. If that fails, it tries the classes
     * directory used by older installs, and finally infers the build number from the j2c
     * executable size, which identifies 6.2.1 GA, SP1, SP2 and SP3 installations.
     *
     * @return the build number of the remote server installation
     *
     * @throws Throwable on fatal error condition; if unable to obtain the build number
     */
    public static int getPreUpgradeBuildNumber(String sourceVersionFileName, String serverName, String serverPort, String previousI3Home) throws Throwable {
        // If any argument is null, no copy is attempted and the build number comes from whatever
        // is already in the destination directory.
        if (sourceVersionFileName != null && serverName != null && serverPort != null && previousI3Home != null) {
            // A non-numeric port throws NumberFormatException here, before any copy is attempted.
            int portNumber = Integer.parseInt(serverPort);

            trace.log(TraceLevel.DEBUG, "Copying " + sourceVersionFileName + " from " + serverName + ":" + serverPort + "...");
            try {
                // The destination is resolved against the canonical root upgrade directory, which
                // is also where getBuildNumber later looks.
                fileUtilities.copyFile(sourceVersionFileName,
                    DESTINATION_VERSION_FULL_FILE_NAME,
                    serverName,
                    portNumber,
                    previousI3Home,
                    UpgradeUtilities.getRootUpgradeDirectory().getCanonicalPath());

            } catch (Exception e) {
                trace.log(TraceLevel.WARNING, "Unable to copy " + sourceVersionFileName + " from " + serverName + "; file/dir may not exist.  Checking in alternate classes directory...");
                trace.log(TraceLevel.DEBUG, "Details of exception: ", e);

                // revert to the path used for v6.2.1: try to copy Version.class file from products/j2ee/classes folder

                trace.log(TraceLevel.DEBUG, "Copying " + CLASSES_DIR_VERSION_PATH + " from " + serverName + ":" + serverPort + "...");
                try {
                    // This writes to the same destination as the first attempt, so the final
                    // getBuildNumber call reads the file from either source.
                    fileUtilities.copyFile(CLASSES_DIR_VERSION_PATH,
                        DESTINATION_VERSION_FULL_FILE_NAME,
                        serverName,
                        portNumber,
                        previousI3Home,
                        UpgradeUtilities.getRootUpgradeDirectory().getCanonicalPath());

                } catch (Exception e2) {
                    // attempt to determine the version from the j2c file size - if this fails with both unix and windows installations,
                    // go no further

                    trace.log(TraceLevel.DEBUG, "Attempting to identify version from j2c[.exe] file size; assuming UNIX...");
                    // A size of -1 is treated as the file being absent, and only that triggers the
                    // Windows attempt.
                    long j2cFileSize = fileUtilities.getFileSize(UNIX_J2C_EXECUTABLE,
                        serverName,
                        portNumber,
                        previousI3Home);
                    if (j2cFileSize == -1) {
                        // try it again with a windows executable extension
                        trace.log(TraceLevel.DEBUG, "Server appears to be Windows, not UNIX, trying again to identify j2c.exe file size...");
                        j2cFileSize = fileUtilities.getFileSize(WINDOWS_J2C_EXECUTABLE,
                            serverName,
                            portNumber,
                            previousI3Home);
                    }
                    // This returns directly without loading any class. The result is 0 when the
                    // size matches no known 6.2.1 build, for example 440032 gives 6634 but 440033
                    // gives 0.
                    if (j2cFileSize != -1) {
                        int buildNumber = inferBuildNumberFromJ2CFileSize(j2cFileSize);
                        return buildNumber;
                    } else {
                        trace.log(TraceLevel.ERROR, "Unable to identify I4J2EE version on server " + serverName);
                        trace.log(TraceLevel.ERROR, "******\n   If this is a J2EE Collector only install, with a version prior to v7.1, you should obtain and run the e-Fix utility to install a proper Version.class file before attempting this upgrade again.\n******");
                        // This is thrown only when neither the UNIX nor the Windows executable
                        // reports a size.
                        throw new Exception("Unable to identify I4J2EE version on server " + serverName);
                    }
                }
            }
        }
        // Reached after either copy succeeded or when an argument was null.
        return getBuildNumber(DESTINATION_VERSION_PATH);
    }

    /**
     * When other methods of obtaining a version fail, this is a last resort to obtain a version
     * for J2EE collectors on version 6.2.1 GA, SP1, SP2, or SP3. It returns one of four possible
     * build numbers: 6585, 6634, 6777, or 6803, or 0 if the size is not recognized.
     */
    private static int inferBuildNumberFromJ2CFileSize(long j2cFileSize) {
        // Stays 0 unless the size exactly equals one of the listed constants.
        int buildNumber = 0;
        // Only exact byte equality counts, so any rebuilt or patched executable of a different
        // size falls through to 0.
        if (j2cFileSize == AIX_621P0_J2C_SIZE ||
            j2cFileSize == HPUX_621P0_J2C_SIZE ||
            j2cFileSize == LINUX_621P0_J2C_SIZE ||
            j2cFileSize == SUN26_621P0_J2C_SIZE ||
            j2cFileSize == SUN_621P0_J2C_SIZE ||
            j2cFileSize == WIN_621P0_J2C_SIZE) {
            // 6.2.1 patch 0 build number was 6585
            buildNumber = V621P0_BUILD_NUMBER;
            trace.log(TraceLevel.DEBUG, "Identified j2c file size (" + j2cFileSize + " bytes) as belonging to v6.2.1 patch 0...");
        } else if (j2cFileSize == AIX_621P1_J2C_SIZE ||
            j2cFileSize == HPUX_621P1_J2C_SIZE ||
            j2cFileSize == LINUX_621P1_J2C_SIZE ||
            j2cFileSize == SUN26_621P1_J2C_SIZE ||
            j2cFileSize == SUN_621P1_J2C_SIZE ||
            j2cFileSize == WIN_621P1_J2C_SIZE) {
            // 6.2.1 patch 1 build number was 6634
            buildNumber = V621P1_BUILD_NUMBER;
            trace.log(TraceLevel.DEBUG, "Identified j2c file size (" + j2cFileSize + " bytes) as belonging to v6.2.1 patch 1...");
        } else if (j2cFileSize == AIX_621P2_J2C_SIZE ||
            j2cFileSize == HPUX_621P2_J2C_SIZE ||
            j2cFileSize == LINUX_621P2_J2C_SIZE ||
            j2cFileSize == SUN26_621P2_J2C_SIZE ||
            j2cFileSize == SUN_621P2_J2C_SIZE ||
            j2cFileSize == WIN_621P2_J2C_SIZE) {
            // 6.2.1 patch 2 build number was 6777
            buildNumber = V621P2_BUILD_NUMBER;
            trace.log(TraceLevel.DEBUG, "Identified j2c file size (" + j2cFileSize + " bytes) as belonging to v6.2.1 patch 2...");
        } else if (j2cFileSize == AIX_621P3_J2C_SIZE ||
            j2cFileSize == HPUX_621P3_J2C_SIZE ||
            j2cFileSize == LINUX_621P3_J2C_SIZE ||
            j2cFileSize == SUN26_621P3_J2C_SIZE ||
            j2cFileSize == SUN_621P3_J2C_SIZE ||
            j2cFileSize == WIN_621P3_J2C_SIZE) {
            // 6.2.1 patch 3 build number was 6803
            buildNumber = V621P3_BUILD_NUMBER;
            trace.log(TraceLevel.DEBUG, "Identified j2c file size (" + j2cFileSize + " bytes) as belonging to v6.2.1 patch 3...");
        } else {
            trace.log(TraceLevel.DEBUG, "Failed to identify j2c file size (" + j2cFileSize + " bytes); version must not be 6.2.1... returning build number 0...");
        }

        return buildNumber;
    }

    /**<br>
     * Returns the build number of the installation or server where the version file was copied
     * into.<br>
     *
     * @param classDir the directory in the version path to use for creating the classloader from<br>
     *
     * @exception Exception on any error<br>
     *
     * @return the build number of the version of the class file the loader is pointed to at this
     * time.<br>
     */
    private static int getBuildNumber(String classDir) throws Throwable {
        int buildNumber = -1;

        // build a 'file://' URL of the 'classDir' + file separator so that the classloader
        // treats it as a directory
        URL classURL = buildDistributionURL("file",
            fileUtilities.appendPathSeparator(classDir));

        trace.log(TraceLevel.DEBUG, "Creating URLClassLoader with URL: " + classURL);
        // The null parent skips the application class loader. Otherwise delegation could return
        // this program's own copy of Version instead of the copied file. A new loader on each call
        // also picks up the file currently on disk.
        URLClassLoader classLoader = new URLClassLoader(new URL[] { classURL },
            // null, which causes the "root" classloader to be used
            null);

        // Retrieve the com.sydalia.javaperf.util.Version Class object
        Class versionClass = classLoader.loadClass(VERSION_CLASS_NAME);

        if (versionClass == null) {
            throw new NoClassDefFoundError("Was not successful in loading " + VERSION_CLASS_NAME);
        } else {
            Method getVersionMethod = versionClass.getMethod(VERSION_METHOD_NAME,
                VERSION_METHOD_ARGS);
            // The null target requires getVersion to be static. Its result is cast to String, so
            // it must return a String holding a decimal build number.
            Object versionResult = getVersionMethod.invoke((Object)null,
                (Object[])null);

            trace.log(TraceLevel.DEBUG, "Got versionResult: " + versionResult + " [Class:" + versionResult.getClass().getName() + "]");
            // For example, "6803" becomes 6803. A non-numeric string throws NumberFormatException
            // to the caller.
            buildNumber = Integer.parseInt((String)versionResult);
        }
        return buildNumber;
    }

    /**<br>
     * Helper that appends the path separator to the root upgrade directory and then appends the
     * relative path passed in.<br>
     *
     * @param relativePath the name of the file or directory<br>
     *
     * @exception IOException if unable to resolve the product upgrade directory
     *
     * @return a file handle to the upgradeRoot/[relativePath]<br>
     */
    private static File buildDistributionFile(String relativePath)
        throws IOException {
        // The relative path is appended after the separator, so even a path starting with ../
        // stays anchored under the root upgrade directory until canonicalization resolves it.
        File retFile = new File(fileUtilities.appendPathSeparator(UpgradeUtilities.getRootUpgradeDirectory().getCanonicalPath()) + relativePath);

        return retFile;
    }

    /**
     * Return a URL object built by starting with a file handle to the product upgrade directory,
     * and then using the File.getCanonicalPath() structure to build 'protocol'://absolutepath.
     * Note, to get the last portion truly right, we use the file function call for
     * appendPathSeparator to permit file://dir1/dir2/ to be built with a proper directory from
     * getCanonicalPath. If the final path separator is not added, then URL strips off what it thinks
     * is the file portion of the path with no directory separator.
     */
    private static URL buildDistributionURL(String protocol, String relativePathWithSeparator)
        throws IOException,
            MalformedURLException {
        URL retURL = new URL(protocol + "://" + fileUtilities.appendPathSeparator(buildDistributionFile(relativePathWithSeparator).getCanonicalPath()));

        return retURL;
    }

}
