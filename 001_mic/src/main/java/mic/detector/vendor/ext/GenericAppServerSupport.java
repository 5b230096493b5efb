package mic.detector.vendor.ext;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;
import java.util.Vector;

import talvinex.INIProperties;

import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.vendor.VendorSupport;

/**
 * GenericAppServerSupport is an vendor extension class which provides
 * generic support.
 */
public class GenericAppServerSupport extends VendorSupport 
    implements IEJBServiceProvider {

    /**
     * This is read once when the class loads, so it uses the INI contents at that moment.
     */
    private static String supportSection = INIProperties.getString("ServiceProviders", 
        "mic.detector.vendor.ext.GenericAppServerSupport", "");
    
    /**
     *  Is the specified home directory handled by this vendor support
     *  object.
     *
     *  Generic appserver support will derive the identity as being
     *  the generic appserver and actual deployment info will be
     *  obtained from the config file.
     */
    public static boolean isMyHomeDir(String main_dir) {
        // Any directory is accepted, and it is recorded as the shared static home dir. This is why
        // the factory tries this provider last.
        VendorSupport.setHomeDir(main_dir);
        return true;
    }
    
    /**
     *  Collect the paths of the jar and ear files in the home directory,
     *  or the values of the configured config file, into a vector.
     */
    public Vector getAllEJBComponents() {

        Vector ejbs = new Vector();

        try
        {
            String configFile = INIProperties.getString(supportSection, "ConfigFile","");
        
            if (configFile.equals("")) 
            {
                // Read the directory contents of the home dir and 
                // treat each jar and ear file as a component.
                File dir = new File(VendorSupport.home_dir);
                // An unset home dir makes new File throw NullPointerException, and the catch below
                // then adds null.
                if (!dir.exists()) {
                    return ejbs;
                }
        
                File files[] = dir.listFiles(new FileFilter() { public boolean accept(File f) {
                    return f.getName().endsWith(".jar") || f.getName().endsWith(".ear"); 
                }});
                // listFiles returns null if the path is not a directory, which also lands in the
                // catch.
                for (int i = 0; i < files.length; i++) {
                    ejbs.add(files[i].getAbsolutePath());
                }
            }
            else
            {
                Properties props = ExtParser.parseCONFIG(configFile,supportSection);
                // A config with an unsupported suffix makes parseCONFIG return null, and this line
                // then falls into the catch.
                ejbs.addAll(props.values());
            }
            return ejbs;
        }
        catch (Exception e) 
        {
            // On any failure, the home dir itself is returned as the single component.
            ejbs.add(VendorSupport.home_dir);                
        }
        
        return ejbs;
    }

    /**
     *  Get jndi name for the ejb. if not supported, return null
     *
     */
    public Properties getJNDINames(String path) 
    {
        
        try
        {
            String jndiFile = INIProperties.getString(supportSection, "JndiFile","");
            
            // The path and file name are joined with no separator, so path must end with one.
            return ExtParser.parseJNDI(path+jndiFile, supportSection);
        }
        catch (Exception e) 
        {
            return null;
        }

    }

      
}
