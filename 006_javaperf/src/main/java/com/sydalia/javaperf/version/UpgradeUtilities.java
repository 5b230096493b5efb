package com.sydalia.javaperf.version;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.Serializable;

public class UpgradeUtilities implements Serializable
{

    static final long serialVersionUID = 1L;

    /**
     * The file extension to use for backups of the pre-upgraded files
     */
    public static final String BACKUP_FILE_EXTENSION = ".bak";

    /**
     * System property used for declaring upgrade test mode
     */
    public static final String UPGRADE_TEST_PROPERTY = "indepth.j2ee.upgrade.test";

    /**
     * The name of the directory for storing temporary upgrade information.
     */
    public static final String TEMP_UPGRADE_DIR = "UpgradeTmp";

    /**
     * Needed from the upgrade perspective to find the directory containing
     * the upgrade
     */
    public final static String DISTRIBUTION_DIRECTORY_NAME = "distribution";

    /**
     * Set from the indepth.j2ee.upgrade.test system property when the class loads.
     */
    private static boolean testMode = false;

    private static Trace trace = Trace.getInstance(UpgradeUtilities.class);

    private static File rootUpgradeDirectory;

    private static FileUtilities fileUtilities;

    /**
     * Private constructor required by static class
     */
    private UpgradeUtilities()
    {
    }

    /**
     * Order matters: fileUtilities must be assigned before setRootUpgradeDirectory, which calls
     * appendPathSeparator on it. A null helper makes class initialization fail.
     */
    static
    {
        // initialize the test mode variable
        String sysPropTestMode = System.getProperty(UPGRADE_TEST_PROPERTY);
        // Boolean.valueOf returns false for null, so an unset property means test mode is off.
        boolean testModeValue = Boolean.valueOf(sysPropTestMode);
        setTestMode(testModeValue);
        fileUtilities = FileUtilitiesHelper.getFileUtilities();
        String i3Home = fileUtilities.getI3Home();
        // With no I3 home, rootUpgradeDirectory stays null until it is set explicitly.
        if (null != i3Home)
        {
            setRootUpgradeDirectory(i3Home);
        }
    }

    /**
     * @return the testMode
     */
    public static boolean isTestMode()
    {
        return testMode;
    }

    /**
     * @param upgradeTestMode
     *            the test mode value to set
     */
    public static void setTestMode(boolean upgradeTestMode)
    {
        if (upgradeTestMode)
        {
            trace.log(TraceLevel.INFO, "Upgrade test mode ENABLED");
        }
        UpgradeUtilities.testMode = upgradeTestMode;
    }

    /**
     * setRootUpgradeDirectory() sets the static file pointer rootUpgradeDirectory
     * to the given I3_HOME with DISTRIBUTION_DIRECTORY_NAME appended,
     * the directory where the upgrade procedures reside
     *
     * @param i3Home The I3_HOME directory
     */
    public static void setRootUpgradeDirectory(String i3Home)
    {
        // For example, I3 home "/opt/i3" gives "/opt/i3/distribution".
        setRootUpgradeDirectory(new File(fileUtilities.appendPathSeparator(i3Home) + DISTRIBUTION_DIRECTORY_NAME));
    }

    /**
     * Sets the value of the static File instance pointing to the location of
     * the upgrade package directory, i.e. /temp/I3_HOME/distribution
     *
     * @param rootUpgradeDirectory the location of the upgrade scripts.
     */
    public static void setRootUpgradeDirectory(File rootUpgradeDirectory)
    {
        trace.log(TraceLevel.DEBUG, "Setting rootUpgradeDirectory to " + rootUpgradeDirectory);
        UpgradeUtilities.rootUpgradeDirectory = rootUpgradeDirectory;
    }

    /**
     * @return the root upgrade directory.
     */
    public static File getRootUpgradeDirectory()
    {
        return rootUpgradeDirectory;
    }

    /**
     * createBackupCopyOfFile() copies the given file to a backup file with
     * BACKUP_FILE_EXTENSION appended to its name.
     *
     * @param fileToBack
     *            path of the file to create the backup of.
     * @throws Exception
     *             if the backup file creation is unsuccessful for any reason
     */
    public static void createBackupCopyOfFile(String fileToBack) throws Exception
    {
        // The backup is the same path with .bak appended, for example "a.xml" becomes "a.xml.bak".
        // Local copies pass empty credentials.
        fileUtilities.copyLocalFile(fileToBack, new StringBuffer(fileToBack).append(BACKUP_FILE_EXTENSION).toString(),
                                    "",
                                    "");

        trace.log(TraceLevel.DEBUG, "Backed up pre-migrated file: " + fileToBack);
    }

}
