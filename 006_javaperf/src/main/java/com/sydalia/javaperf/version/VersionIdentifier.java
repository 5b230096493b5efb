package com.sydalia.javaperf.version;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.version.xml.Version;
import com.sydalia.javaperf.version.xml.VersionIdentification;

import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;

/**
 * The VersionIdentifier class identifies the specific build and version of the product based on a
 * lookup of a versions xml file, where build numbers are mapped to versions.
 */
public class VersionIdentifier {

    /** This property can be used to specify a config file to be used for initializing VersionIdentifier */
    public static final String VERSION_CONFIG_FILE_PROPERTY = "indepth.j2ee.version.config.file";


    /** Holds the specific build, version, and patch info for this Installation */
    private VersionIdentification versionInfo;

    /**
     * Logger is being used for all tracing output in this class.
     */
    private static Trace trace = Trace.getInstance(VersionIdentifier.class);

    /**
     * Creates a new VersionIdentifier by initializing with the specified VersionIdentification object.
     */
    public VersionIdentifier(VersionIdentification versionInfo) {
        // Delegating to the no-argument constructor keeps construction in one place. A null
        // argument is stored as is, and getVersion then returns null.
        this();
        setVersionInfo(versionInfo);
    }


    /**
     * Creates a new VersionIdentifier by initializing with the specified version config file.
     */
    public VersionIdentifier(String versionXMLFileName) {
        this();
        // If the file cannot be read or parsed, the lookup returns null, so this identifier ends
        // up with no version info rather than failing to construct.
        setVersionInfo(getVersionIdentification(versionXMLFileName));
    }


    /**
     * Creates a new VersionIdentifier without any version info.
     */
    public VersionIdentifier() {
    }


    /**
     * Sets the build database object holding the product version information.
     *
     * @param versionInfo the object holding the version information
     */
    public void setVersionInfo(VersionIdentification versionInfo) {
        this.versionInfo = versionInfo;
    }


    /**
     * Returns the build database object from the product build version file.
     *
     * @return VersionIdentification object that holds all the version information for this product.
     */
    public VersionIdentification getVersionInfo() {
        return versionInfo;
    }

    /**
     * Returns the current product version property file build database object.
     *
     * @param versionXMLFileName specifying location of the J2EE version
     * information property file.
     *
     * @return VersionIdentification the object representation of the version props file.
     */
    private VersionIdentification getVersionIdentification(String versionXMLFileName) {
        VersionIdentification versionIdentificationInfo = null;
        FileReader versionFileReader = null;
        if (versionXMLFileName != null) {
            try {
                // Any Throwable from opening or unmarshalling, such as a missing file or malformed
                // XML, is logged and turns into a null result instead of propagating.
                versionFileReader = new FileReader(new File(versionXMLFileName));
                versionIdentificationInfo = VersionIdentification.unmarshal(versionFileReader);
            } catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "Unable to initialize VersionIdentifier with config file: " + versionXMLFileName, t);
            } finally {
                // Closing in finally releases the reader whether or not unmarshalling succeeded. A
                // failure on close is swallowed so it cannot replace an already parsed result.
                try {
                    if (versionFileReader != null) {
                        versionFileReader.close();
                        versionFileReader = null;
                    }
                } catch (Throwable t) {
                    // Nothing to do; failures on close are ignored
                }
            }
        } else {
            trace.log(TraceLevel.ERROR, "Unable to initialize VersionIdentifier with a NULL config file");
        }
        return versionIdentificationInfo;
    }


    /**
     * Scan version table and find which range the installed build number falls onto.
     *
     * @param installBuild build number of the installed J2EE product.
     *
     * @return the name of the detected version; null if none can be found.
     */
    public String getVersion(int installBuild) {
        // Without version info every lookup yields null rather than throwing, so callers must
        // handle null either way.
        if (versionInfo == null) {
            trace.log(TraceLevel.WARNING, "VersionInfo object is null; cannot determine any J2EE versions!");
            return null;
        }
        // traverse the versions
        Enumeration versionsEnum = versionInfo.enumerateVersion();
        boolean versionFound = false;
        String result = null;
        
        // Versions are checked in the order the enumeration yields them and the first match wins,
        // so with overlapping ranges the earlier entry takes the build.
        while (!versionFound && versionsEnum.hasMoreElements()) {
            Version version = (Version)versionsEnum.nextElement();
            
            // Both bounds are inclusive: with a range of 6634-6700, builds 6634 and 6700 both
            // qualify and 6701 does not.
            if (installBuild >= version.getMinBuild() && installBuild <= version.getMaxBuild()) {
                versionFound = true;
                trace.log(TraceLevel.DEBUG, "build " + installBuild + " qualifies as version: " + version.getName() + " (" + version.getMinBuild() + "-" + version.getMaxBuild() + ")");
                result = version.getName();
                break;
            }
        }
        // Null here means no range contains the build.
        return result;
    }

}
