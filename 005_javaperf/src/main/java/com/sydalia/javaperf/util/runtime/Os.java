package com.sydalia.javaperf.util.runtime;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.StringUtilities;

/**
 * Class providing some utilities to inquire about the current underlying
 * operating system.
 *
 */
public final class Os {
    /**
     * Returns a singlton instance of Os describing the current
     * operating system.
     * 
     * @return a singleton instance of Os describing the current operating
     * system.
     */
    public static Os getInstance() {
        // The instance is built lazily under the lock, so concurrent first callers share a single
        // Os.
        synchronized(instanceLock) {
            if (instance==null)
                instance=createInstance();
        }

        return instance;
    }

    /**
     * Create the singleton instance of the OS describing the current
     * operating system.  
     * 
     * @return the singleton instance of Os describing the current
     * operating system.
     */
    private static Os createInstance() {
        // Name, architecture and version are lowercased so that family tests compare against
        // lowercase literals.
        String name=StringUtilities.lower(BootstrapProperties.getInstance().getProperty("os.name"));
        String architecture=StringUtilities.lower(BootstrapProperties.getInstance().getProperty("os.arch"));
        String version=StringUtilities.lower(BootstrapProperties.getInstance().getProperty("os.version"));
        String separator=BootstrapProperties.getInstance().getProperty("path.separator");

        return new Os(name, architecture, version, separator);
    }

    /**
     * Construct an Os instance with all the attributes captured.
     *
     * @param name a string represented by {@link System#getProperty(String)
     * os.name} when the system was started.
     *
     * @param architecture a string represented by {@link
     * System#getProperty(String) os.arch} when the system was started.
     *
     * @param version a string represented by {@link System#getProperty(String)
     * os.version} when the system was started.
     *
     * @param separator a string represented by {@link
     * System#getProperty(String) path.separator} when the system was
     * started.
     */
    protected Os(String name, String architecture, String version,
                 String separator) {
        this.name=name;
        this.architecture=architecture;
        this.version=version;
        this.separator=separator;
    }
    
    /**
     * Method to test whether or not the operating system matches the
     * given family.
     *
     * @param family the desired family to test for.
     *
     * @return true if the operating system matches to the given
     * family.
     */
    public boolean isFamily(String family) {
        return isOs(family, null, null, null);
    }

    /**
     * Method that tests a list of properties for the identity of the
     * underlying operation system.
     * 
     * @param family the desired family to test for, or null for any
     * operating system.
     * 
     * @param name the name of the desired operating system, as
     * reported by the {@link System#getProperty(String) os.name},
     * or null for any operating system.
     *
     * @param architecture the name of the desired operating system
     * architecture as reported by the {@link
     * System#getProperty(String)} os.arch, or null for any operating
     * system architecture.
     *
     * @param version the desired operating system version
     *
     * @return true if the underlying operating system matches the
     * following conditions:

     * <ul>
     * <li>the desired <tt>family</tt> matches the current operating
     * system.</li>
     * <li>the desired <tt>name</tt> matches the current operating
     * system name as reported by the {@link
     * System#getProperty(String)} os.name property</li>
     * <li>the desired <tt>architecture</tt> matches the current
     * operation system architecture as reported by the {@link
     * System#getProperty(String)} os.arch property</li>
     * <li>the desired <tt>version</tt> matches the current operation
     * system version as reported by the {@link
     * System#getProperty(String)} os.version</li> </ul>
     */
    public boolean isOs(String family, String name,
                        String architecture, String version) {

        // All non-null criteria must match; a null criterion is skipped, and an unknown family
        // string always yields false.
        boolean result=true;

        if (family!=null) {
            result=false;
            if (family.equals("windows")) {
                result=(this.name.indexOf("windows")>=0);
            } else if (family.equals("os/2")) {
                result=(this.name.indexOf("os/2")>=0);
            } else if (family.equals("netware")) {
                result=(this.name.indexOf("netware") >= 0);
            } else if (family.equals("dos")) {
                // "dos" means a ';' path separator on anything that is not NetWare, so Windows
                // matches too.
                result=(separator.equals(";")) && (!isFamily("netware"));
            } else if (family.equals("mac")) {
                result=(this.name.indexOf("mac") >= 0);
            } else if (family.equals("unix")) {
                // Nasty - 'z/os' is unix-like 
                result = (separator.equals(":")) && ((!isFamily("mac")) || (this.name.endsWith("x")));
            } else if (family.equals("win9x")) {
                // Windows names without "nt", "2000" or "xp" count as win9x; the name checked here
                // is already lowercase.
                result=isFamily("windows") && ((this.name.indexOf("nt")<0) &&
                                               (this.name.indexOf("2000")<0) &&
                                               (this.name.indexOf("xp")<0));
            } else if (family.equals("z/os")) {
                result=(this.name.indexOf("z/os")>=0) || (this.name.indexOf("os/390")>=0);
            }
        }
        // The name, architecture and version checks are exact matches against the lowercased
        // values, so callers must pass lowercase for name, architecture and version.
        if ((result)&&(name!=null))
            result=this.name.equals(name);

        if ((result)&&(architecture!=null))
            result=this.architecture.equals(architecture);

        if ((result)&&(version!=null))
            result=this.version.equals(version);

        return result;
    }
    
    private String name;
    private String architecture;
    private String version;
    private String separator;

    private static Os instance;
    private static Object instanceLock=new Object() {};
}
