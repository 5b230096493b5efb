/*
 * Links one Instance to one ADSocket as a value object whose equality and hash use only that pair,
 * never the id.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

/**
 * Maps an instance to a socket.
 */

public class InstanceSocket implements Serializable {

    private static final long serialVersionUID = -2202001581619361651L;
    /**
     * Null after both constructors and only changed by the private setId.
     */
    private Long m_id;
    private Instance m_instance;
    private ADSocket m_socket;

    /**
     * Leaves the instance and socket null; equals and hashCode treat two such objects as equal.
     */
    public InstanceSocket() {
    }

    public InstanceSocket(Instance instance, ADSocket socket) {
        m_instance = instance;
        m_socket = socket;
    }

    public Long getId() {
        return m_id;
    }

    private void setId(Long id) {
        m_id = id;
    }

    public Instance getInstance() {
        return m_instance;
    }

    public void setInstance(Instance instance) {
        m_instance = instance;
    }

    public ADSocket getSocket() {
        return m_socket;
    }

    public void setSocket(ADSocket socket) {
        m_socket = socket;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Combines the two hashes with 31, a null counting as 0; with both null the result is 31 *
        // (31 * 1 + 0) + 0 = 961.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((m_instance == null) ? 0 : m_instance.hashCode());
        result = PRIME * result + ((m_socket == null) ? 0 : m_socket.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass object never equals a plain InstanceSocket.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // From here each field must be null on both sides or equal.
        InstanceSocket other = (InstanceSocket) obj;
        if (m_instance == null) {
            if (other.m_instance != null) {
                return false;
            }
        } else if (!m_instance.equals(other.m_instance)) {
            return false;
        }
        if (m_socket == null) {
            if (other.m_socket != null) {
                return false;
            }
        } else if (!m_socket.equals(other.m_socket)) {
            return false;
        }
        return true;
    }

}
