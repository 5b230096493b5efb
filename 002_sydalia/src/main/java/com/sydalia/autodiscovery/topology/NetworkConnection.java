/*
 * Describes one connection from a local ADSocket to a remote ADSocket with a direction and a
 * protocol name, all settable after construction. Equality compares direction and both sockets,
 * while hashCode hashes the text that toString builds from the same three parts, so the protocol
 * affects neither.
 */
package com.sydalia.autodiscovery.topology;

public class NetworkConnection extends AbstractTopologyBasicEntity implements Connection {

    private static final long serialVersionUID = -9079600427176080653L;
    public static final String UDP = "UDP";
    public static final String TCP = "TCP";

    private ADSocket m_localEntity;
    private ADSocket m_remoteEntity;
    private ConnectionDirection m_direction;
    private String m_protocol;

    /**
     * Leaves every field null; toString needs a direction and getServerName a local socket.
     */
    @SuppressWarnings("unused")
    private NetworkConnection() {
        // for internal use only
    }

    public NetworkConnection(ADSocket localSocket, ADSocket remoteSocket, ConnectionDirection direction, String protocol, DiscoveryStatus status) {

        super(status);

        this.m_localEntity = localSocket;

        this.m_remoteEntity = remoteSocket;

        this.m_direction = direction;

        this.m_protocol = protocol;

    }

    public String getConnectionProtocol() {
        return (m_protocol);
    }

    public void setConnectionProtocol(String connectionProtocol) {
        this.m_protocol = connectionProtocol;
    }

    public void setDirection(Connection.ConnectionDirection direction) {
        this.m_direction = direction;
    }

    public Connection.ConnectionDirection getDirection() {
        return m_direction;
    }

    public TopologyBasicEntity getLocalEntity() {
        return m_localEntity;
    }

    public TopologyBasicEntity getRemoteEntity() {
        return m_remoteEntity;
    }

    /**
     * Stores the argument cast to ADSocket, so any other TopologyBasicEntity throws
     * ClassCastException; the same holds for setRemoteEntity.
     */
    public void setLocalEntity(TopologyBasicEntity localEntity) {
        this.m_localEntity = (ADSocket) localEntity;
    }

    public void setRemoteEntity(TopologyBasicEntity remoteEntity) {
        this.m_remoteEntity = (ADSocket) remoteEntity;
    }

    public Object clone() {
        try {
            return (super.clone());
        } catch (CloneNotSupportedException e) {
            return (new RuntimeException("Clone not supported", e));
        }
    }

    /**
     * Because protocol is skipped here and in equals, a TCP and a UDP connection between the same
     * sockets in the same direction are equal and hash alike.
     */
    public int hashCode() {
        return (this.toString().hashCode());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NetworkConnection other = (NetworkConnection) obj;
        // Null-safe field by field: direction, local socket and remote socket must each be null on
        // both sides or equal.
        if (m_direction == null) {
            if (other.m_direction != null) {
                return false;
            }
        } else if (!m_direction.equals(other.m_direction)) {
            return false;
        }
        if (m_localEntity == null) {
            if (other.m_localEntity != null) {
                return false;
            }
        } else if (!m_localEntity.equals(other.m_localEntity)) {
            return false;
        }
        if (m_remoteEntity == null) {
            if (other.m_remoteEntity != null) {
                return false;
            }
        } else if (!m_remoteEntity.equals(other.m_remoteEntity)) {
            return false;
        }
        return true;

    }

    public String toString() {
        StringBuffer strBuff = new StringBuffer();
        if (m_localEntity != null) {
            strBuff.append(m_localEntity.toString());
        }

        // Direction must be non-null here. INCOMING prints "<==" and every other direction "==>",
        // e.g. local<==remote; a missing socket just leaves its side empty.
        if (m_direction.equals(ConnectionDirection.INCOMING)) {
            strBuff.append("<==");
        } else {
            strBuff.append("==>");
        }

        if (m_remoteEntity != null) {
            strBuff.append(m_remoteEntity.toString());
        }

        return (strBuff.toString());
    }

    public Type getType() {
        return TopologyEntity.Type.CONNECTION;
    }

    /**
     * Taken from the local socket, so it must be set.
     */
    public String getServerName() {
        return m_localEntity.getServerName();
    }

}
