/*
 * Replaces the install-directory token in a fixed set of scripts and config files under a J2EE
 * product's bin directory. It takes the product's patches directory on the command line. The
 * constructor reduces the patches directory to its parent, the J2EE home, checks that this is a
 * readable directory, and derives the bin and config paths from it. updateScripts then walks
 * rootScriptNames and chooses, per name and per operating system, which files to edit.
 */
package com.sydalia.javaperf.i3installer;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.File;

public class UIPerfConfigurator extends AbstractJ2EEComponent {

    private File j2eeHomeDir;
    private File binDir;
    private File configDir;
    private String envVariable = "#IA_INSTALL_DIR#";
    private String separator = File.separator;

    /**
     * These are base names in bin. On Windows, each entry except the .xml and .cnf ones maps to a
     * .bat file plus its .bat.orig copy, so these 20 names give 38 edits there and 20 on other
     * systems.
     */
    private String[] rootScriptNames =
            {"loadDemoData",
             "startFP",
             "stopFP",
             "startMySQL",
             "stopMySQL",
             "startCollector",
             "stopCollector",
             "startIndepth",
             "stopIndepth",
             "psje_fp_init.xml",
             "psje_install_col",
             "psje_install_fp",
             "psje_remove_col",
             "psje_remove_fp",
             "svc_stopArchiveAgent",
             "svc_stopCollector",
             
             "adminIndepthJ2EE",
             "runHeatseekerAnalysis",
             "runHeatseekerConsole",
             "mysql.cnf"
             };                    


    public static void main(String[] args) {
        try {
            if (args.length == 1) {

                UIPerfConfigurator configurator = new UIPerfConfigurator(args[0]);

                // Only success ends with an explicit System.exit(0); a failed update just prints
                // its message and returns from main.
                if (!configurator.updateScripts()) {
                    System.out.println("Update failed.");
                }
                else {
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
        }
    }

    public UIPerfConfigurator(String patchesDir) throws InstallerException {
        try {
            j2eeHomeDir = getJ2EEHomeDirectory(patchesDir);
            binDir = new File(j2eeHomeDir.getCanonicalPath() + separator + "bin");
            configDir = new File(j2eeHomeDir.getCanonicalPath() + separator + "config");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getJ2EEHomeDirectory( String patchesDir) {
        String patchesPath = patchesDir;
        // Trailing separators are stripped first so that lastIndexOf finds the separator before
        // the last name. For example, /opt/i3/products/j2ee/patches/ becomes
        // /opt/i3/products/j2ee/patches and then /opt/i3/products/j2ee. The length check keeps a
        // lone separator intact.
        while (patchesPath.length() > 1 && patchesPath.endsWith(separator)) {
            patchesPath = patchesPath.substring(0, patchesPath.length() - 1);
        }
        String j2eeHomeDir = patchesPath.substring(0, patchesPath.lastIndexOf(separator));
        File j2eeHome = new File(j2eeHomeDir);
        validateDirectory(j2eeHome);
        return j2eeHome;
    }

    private void validateDirectory(File dir) {
        try {
            // Any failed check goes to usage, which ends the JVM with status -1 before the
            // constructor can return.
            if (!dir.exists()) {
                usage("The directory " + dir.getCanonicalPath() + " does not exist.");
            }
            else if (!dir.isDirectory()) {
                usage(dir.getCanonicalPath() + " is not a directory.");
            }
            else if (!dir.canRead()) {
                usage("Cannot read directory " + dir.getCanonicalPath() + ".");
            }
        }
        catch (Exception e) {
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
        System.out.println("   java com.sydalia.javaperf.tools.patch.Patch5ScriptConfigurator [I4J2EE_HOME]\n");
        System.out.println("where:");
        System.out.println("   [PATCHES_DIR] = The I4J2EE patches directory, i.e., $I3_HOME/products/j2ee/patches");
        System.exit(-1);
    }

    private boolean updateScripts() {
        boolean success = true;
        String binPath = null;
        String configPath = null;
        String j2eeDir = null;

        String osName = BootstrapProperties.getInstance().getProperty("os.name");
        
        boolean isWindows = osName.indexOf("Windows") > -1;
        
        try {
            j2eeDir = j2eeHomeDir.getCanonicalPath();
            binPath = binDir.getCanonicalPath();
            configPath = configDir.getCanonicalPath();

            // On windows, scripts carry a ".bat" suffix
            for (int i = 0; i < rootScriptNames.length; i++) {
                String scriptName = rootScriptNames[i];
                // On Windows the .bat file is edited here, and the name then becomes, for example,
                // startFP.bat.orig for the shared edit below. The .xml and .cnf names, and all
                // names on other systems, skip this branch and are edited under their own name.
                if (isWindows && !scriptName.endsWith(".xml") && !scriptName.endsWith(".cnf")) {
                    scriptName = scriptName + ".bat";
                    String qualifiedName = binPath + separator + scriptName;
                    super.editFile(qualifiedName, envVariable, j2eeDir, false);
                    // Also update the ".orig" copy of the windows script.
                    scriptName = scriptName + ".orig";
                }
                String qualifiedName = binPath + separator + scriptName;
                super.editFile(qualifiedName, envVariable, j2eeDir, false);
            }

            
        }
        catch (Exception e) {
            // The first exception stops the loop, so the later files in rootScriptNames keep the
            // token and false is returned.
            e.printStackTrace();
            success = false;
        }

        return success;
    }

} // UIPerfConfigurator
