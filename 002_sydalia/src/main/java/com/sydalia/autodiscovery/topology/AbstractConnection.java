/*
 * Base for a link between a local and a remote topology entity with a direction; it reports the
 * server name of its local end and prints as local entity, arrow, remote entity. Both ends and the
 * direction can be replaced after construction through the setters.
 */
package com.sydalia.autodiscovery.topology;

public abstract class AbstractConnection extends AbstractTopologyEntity implements Connection {
    private static final long serialVersionUID = 3411214175335675526L;
	private TopologyBasicEntity m_localEntity;
	private TopologyBasicEntity m_remoteEntity;
	private ConnectionDirection m_direction;

	/**
	 * Leaves both ends and the direction null.
	 */
	protected AbstractConnection() {}

	public AbstractConnection(TopologyBasicEntity localEntity, TopologyBasicEntity remoteEntity, ConnectionDirection direction, DiscoveryStatus discoveryStatus) {
		super(discoveryStatus);
		m_localEntity = localEntity;
		m_remoteEntity = remoteEntity;
		m_direction = direction;
	}

	@Override
     public Type getType() {
		 return Type.CONNECTION;
	}

	/**
	 * Needs a local entity; the connection's server name is always that of its local end.
	 */
	@Override
	public String getServerName(){
		return m_localEntity.getServerName();
	}

	@Override
     public TopologyBasicEntity getLocalEntity() {
    	return m_localEntity;
    }

	@Override
     public TopologyBasicEntity getRemoteEntity() {
    	return m_remoteEntity;
    }

	@Override
     public ConnectionDirection getDirection() {
    	return m_direction;
    }

	@Override
     public void setDirection(ConnectionDirection direction) {
		m_direction = direction;
    }

	@Override
     public String toString() {
		StringBuffer strBuff = new StringBuffer();
		if (m_localEntity != null) {
			strBuff.append(m_localEntity.toString());
		}
		// INCOMING prints as "<==", while OUTGOING and ALL both print as "==>".
		if (m_direction.equals(ConnectionDirection.INCOMING)) {
			strBuff.append("<==");
		} else {
			strBuff.append("==>");
		}
		if (m_remoteEntity != null) {
			strBuff.append(m_remoteEntity.toString());
		}
		return strBuff.toString();
    }

	/**
	 * Object.clone makes a shallow copy, so the copy shares both end entities with the original.
	 */
	@Override
	public Object clone() {
		Object rc = null;
		try {
			rc = super.clone();
		} catch (CloneNotSupportedException e) {
			rc = new RuntimeException("Clone not supported", e);
		}
		return rc;
	}

	public void setRemoteEntity(TopologyBasicEntity remoteEntity) {
	    this.m_remoteEntity = remoteEntity;
    }

	public void setLocalEntity(TopologyBasicEntity localEntity) {
	    this.m_localEntity = localEntity;
    }
}
