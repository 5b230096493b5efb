package com.sydalia.autodiscovery.shared.util;

/**
 * The operating system of a host: its type ("unix" or "windows") and, for unix, its flavor as
 * named by uname.
 */
public class OSPlatform {

    public enum OSFlavor { WINDOWS, LINUX, SOLARIS, AIX, HPUX, OSF1 }

    private String m_osType;

    private OSFlavor m_osFlavor;

    public OSPlatform(String osType) {
        m_osType = osType;
    }

    public String getOSType() {
        return m_osType;
    }

    public OSFlavor getOSFlavor() {
        return m_osFlavor;
    }

    /**
     * Takes the flavor from an OS name such as uname prints it ("SunOS", "Linux", ...).
     */
    public void setOSFlavor(String osName) {
        m_osFlavor = translateOSNameToFlavor(osName);
    }

    /**
     * @return the flavor of an OS name as uname or os.name give it, or null for a name not known.
     */
    public static OSFlavor translateOSNameToFlavor(String osName) {
        if (osName == null) {
            return null;
        }
        String name = osName.trim().toLowerCase();
        if (name.startsWith("windows")) {
            return OSFlavor.WINDOWS;
        } else if (name.startsWith("linux")) {
            return OSFlavor.LINUX;
        } else if (name.startsWith("sunos") || name.startsWith("solaris")) {
            return OSFlavor.SOLARIS;
        } else if (name.startsWith("aix")) {
            return OSFlavor.AIX;
        } else if (name.startsWith("hp-ux")) {
            return OSFlavor.HPUX;
        } else if (name.startsWith("osf1")) {
            return OSFlavor.OSF1;
        }
        return null;
    }
}
