/*
 * Fills installation paths into files in a J2EE product's bin directory, given the product's home
 * directory on the command line. The constructor derives the bin directory and the static I3 home
 * from that path. main passes the I3 home to the superclass, and updateScripts then edits each
 * file in turn, with the exit status reporting the result.
 */
package com.sydalia.javaperf.i3installer;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.File;

public class PatchUpdate extends AbstractJ2EEComponent {

    /**
     * Static because main reads it after building the instance; only the constructor sets it, so a
     * constructor that fails before assigning it leaves it null.
     */
    private static File i3HomeDir;

    private File j2eeHomeDir;
    private File binDir;
    private String J2EE_INSTALL_DIR_TOKEN = "#IA_INSTALL_DIR#";
    private String I3_INSTALL_DIR_TOKEN = "#I3_INSTALL_DIR#";
    private String separator = File.separator;

    public static void main(String[] args) {
        try {
            if (args.length == 1) {
                PatchUpdate pu = new PatchUpdate(args[0]);
                pu.setInstallDir( i3HomeDir.getCanonicalPath() + File.separator );
                pu.initializeInstallerStatus();
                if (!pu.updateScripts()) {
                    System.out.println("Update failed.");
                    System.exit(-1);
                }
                else {
                    // The JVM exits with 0 only on success. On failure it exits with a non-zero status.
                    System.out.println("Update succeeded.");
                    System.exit(0);
                }
            }
            else {
                usage();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    public PatchUpdate(String homeDir) throws InstallerException {
        try {
            j2eeHomeDir = new File(homeDir);
            // Example: a home of /opt/i3/products/j2ee gives a bin directory of
            // /opt/i3/products/j2ee/bin and an I3 home of /opt/i3.
            binDir = new File(j2eeHomeDir.getCanonicalPath() + separator + "bin");
            // The I3 home is two levels above the J2EE home directory
            i3HomeDir = j2eeHomeDir.getParentFile().getParentFile();
        }
        catch (Exception e) {
            // Errors are only printed, so the object is still returned with whichever fields were
            // assigned before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Prints "invalid usage" message and exits the JVM.
     */
    private static void usage() {
        usage(null);
    }

    private static void usage(String msg) {
        if (msg != null) {
            System.out.println("\n" + msg);
        }
        System.out.println("\nusage:");
        System.out.println("   java com.sydalia.javaperf.i3installer.PatchUpdate [I4J2EE_HOME]\n");
        System.out.println("where:");
        System.out.println("   [I4J2EE_HOME] = The I4J2EE home directory, i.e., $I3_HOME/products/j2ee");
        System.exit(-1);
    }

    private boolean updateScripts() {
        boolean success = true;
        String binPath = null;
        String j2eeDir = null;
        String i3Dir = null;
        
        String osName = BootstrapProperties.getInstance().getProperty("os.name");
        
        boolean isWindows = osName.indexOf("Windows") > -1;
        
        try {
            j2eeDir = j2eeHomeDir.getCanonicalPath();
            i3Dir = i3HomeDir.getCanonicalPath();
            binPath = binDir.getCanonicalPath();
            // Runs only on Windows and only when mysql.cnf exists; the value of
            // getJ2EEInstallDirNoEndSlash has each backslash turned into a forward slash, so
            // C:\i3\j2ee is written as C:/i3/j2ee.
            if ( isWindows && ( new File( binPath + separator + "mysql.cnf")).exists() ) {
				editFile(	binPath + separator + "mysql.cnf", "#IA_INSTALL_DIR#",getJ2EEInstallDirNoEndSlash().replace('\\', '/'));
            }
            
            editFile(binPath + separator + "psje_fp_init.xml", J2EE_INSTALL_DIR_TOKEN, j2eeDir, false );
            editFile( binPath + separator + "psje_j2c_init.xml", J2EE_INSTALL_DIR_TOKEN, j2eeDir, false );
            
            // psje_fp_init.xml is edited a second time here, this time for the I3 token rather
            // than the J2EE token.
            editFile( binPath + separator + "psje_fp_init.xml", I3_INSTALL_DIR_TOKEN, i3Dir, false );
        }
        catch (Exception e) {
            // The first failing edit ends the sequence, so the files after it keep their tokens
            // and main exits with -1.
            e.printStackTrace();
            success = false;
        }
        return success;
    }


} // PatchUpdate
