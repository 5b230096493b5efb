/*
 * Holds one host's id, name, port and platform details, and offers them as getters, a one-line
 * text and a Properties table. The constructors are protected, so instances come from this package
 * or a subclass; the shorter one leaves the id null.
 */
package com.sydalia.autodiscovery.topology;

import java.util.Properties;

public class I3Host {

    private Integer m_hostId;
    private String m_hostName;
    private int m_port;
    private String m_platformFlavor;
    private String m_os;
    private String m_version;
    private String m_bits;

    protected I3Host(String hostName, int port, String platformFlavor, String os, String version, String bits) {
        this(null, hostName, port, platformFlavor, os, version, bits);
    }

    protected I3Host(Integer hostId, String hostName, int port, String platformFlavor, String os, String version,
            String bits) {
        m_hostId = hostId;
        m_hostName = hostName;
        m_port = port;
        m_platformFlavor = platformFlavor;
        m_version = version;
        m_bits = bits;
        m_os = os;
    }

    public String getHostName() {
        return m_hostName;
    }

    public Integer getHostId() {
        return m_hostId;
    }

    public int getPort() {
        return m_port;
    }

    public String getPlatformFlavor() {
        return m_platformFlavor;
    }

    public String getBits() {
        return m_bits;
    }

    public String getVersion() {
        return m_version;
    }

    public String getOs() {
        return m_os;
    }

    public String toString() {
        // Prints the fields in a fixed order, e.g. "host: h1 port: 8080 platform flavor: ...",
        // leaving out the id.
        return new StringBuffer().append("host: ").append(m_hostName).append(" port: ").append(m_port)
                .append(" platform flavor: ").append(m_platformFlavor).append(" flavor os:").append(m_os)
                .append(" version: ").append(m_version).append(" bits: ").append(m_bits).toString();
    }

    public Properties getI3HostProperties() {
        Properties properties = new Properties();

        // Properties is a Hashtable, which rejects null values, so a host with no id simply lacks
        // the "Host id" entry; the id is stored as an Integer, which getProperty returns as null,
        // so read it with get.
        if (m_hostId != null) {
            properties.put("Host id", m_hostId);
        }

        // These entries are put unguarded, so each field must be non-null or put throws
        // NullPointerException.
        properties.put("Host name", m_hostName);
        // The port is stored as text, e.g. 8080 becomes "8080", so getProperty can read it.
        properties.put("Port", new StringBuffer().append(m_port).append("").toString());
        properties.put("Platform Flavor", m_platformFlavor);
        properties.put("Platform Flavor OS", m_os);
        properties.put("Version", m_version);
        properties.put("Bits number", m_bits);

        return properties;
    }

}
