package mic.detector.vendor;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import talvinex.INIProperties;

import mic.detector.utils.DetectorProperties;

/**
 * VendorSupport is an abstract class that is extended by
 * vendor implementations.   It defines some reusable methods.
 * This class must be supported by every vendor appserver.
 */
public abstract class VendorSupport implements DetectorProperties {
        
    /**
     *  A cached instance the home directory of the appserver
     *  that this vendor service provider is responsible for
     *  dealing with.
     */
    protected static String home_dir = null;    
    /**
     * This defaults to empty until the factory sets it. Lookups with an empty section name use
     * each lookup's default.
     */
    private String mVendorID = "";
    
    /**
     *  set the vendor id
     */
    public void setVendorID(String vendor) {
        mVendorID = vendor;
    }
    
    /**
     * get the vendor id
     */
    public String getVendorID() {
        return mVendorID;
    }

    /**
     * set the home directory.
     */
    public static void setHomeDir(String new_home_dir) {
        home_dir = new_home_dir;
    }
    
    /**
     * Get the Description of the vendor by looking up
     * the description in the detector.ini file.
     */
    public String getDescription() {
        String vendorID = getVendorID();
        return INIProperties.getString(vendorID, "Description", "");
    }
    
    /**
     *  Return an array of strings representing data source
     *  that might be used in the classpath 
     */
    public String[] getSources() {
        // The list defaults to empty, so a vendor with no "Sources" entry gives an empty array.
        String[] result = new String[] {};
        String[] sourceFiles = INIProperties.getStringList(getVendorID(), "Sources", result);
        for (int i = 0; i < sourceFiles.length; i++) {
            if (home_dir != null) {
              // Entries are made relative to the home dir. For example, home "/opt/as" and source
              // "lib/a.jar" become "/opt/as/lib/a.jar" with the platform separator.
              sourceFiles[i] = home_dir + File.separator + sourceFiles[i];
            } else {
              System.out.println("Warning: The file " + sourceFiles[i] + " might be needed in Classpath.");
            }
        }

        // If names were identified by the detector.ini file for
        // vendor specific classes, but home directory is completely
        // missing, don't return the names.
        result = sourceFiles;
        // Without a home dir, the warnings above are the only output and no paths are returned.
        if (home_dir == null) {
            result = new String[] {};
        }

        return result;
    }
    
    /**
     *  Get the system home directory
     */
    public String getHomeDir() {
        return home_dir;
    }
    
    /**
     *  Get domain names for appservers that support domains
     *  Returns null if not supported
     */
    public Properties getDomainNames() {
        // Null means the vendor has no domains, and callers must check for it.
        return null;
    }

    /**
     *  Get all deploy elements that represent a deployed server.  This
     *  default returns null; vendors may override it.
     */
    public Vector getAllEJBComponents(String path) {
        return null;
    }
    
    /**
     * Get Installation Information associated with vendor.
     */
    public String getInstallationInfo() {
        String vendorID = getVendorID();
        return INIProperties.getString(vendorID, "InstallFile", "");
    }
        
}
