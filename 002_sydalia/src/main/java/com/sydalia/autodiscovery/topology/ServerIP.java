package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

/**
 * One IP address of a server.
 */
public class ServerIP implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long m_id;
    private Server m_server;
    private String m_ip;

    public ServerIP() {
    }

    public ServerIP(Server server, String ip) {
        m_server = server;
        m_ip = ip;
    }

    public Long getId() {
        return m_id;
    }

    public Server getServer() {
        return m_server;
    }

    public String getIp() {
        return m_ip;
    }

    /**
     * Two entries are equal when they hold the same address; the server is left out so that a
     * server's set keeps each address once.
     */
    public int hashCode() {
        return (m_ip == null) ? 0 : m_ip.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerIP)) {
            return false;
        }
        String otherIp = ((ServerIP) obj).m_ip;
        return (m_ip == null) ? (otherIp == null) : m_ip.equals(otherIp);
    }

    public String toString() {
        return m_ip;
    }
}
