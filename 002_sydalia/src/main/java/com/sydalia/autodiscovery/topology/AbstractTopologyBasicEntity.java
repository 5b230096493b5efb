/*
 * Holds the fields every topology item carries: a database id, a discovery status, creation and
 * modification times in milliseconds, and a type, while leaving getType to subclasses. Both
 * constructors are protected, so instances come only from subclasses.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

public abstract class AbstractTopologyBasicEntity implements TopologyBasicEntity, Serializable
{
	private static final long serialVersionUID = 3289466200822935732L;
	private Long m_id;
	private TopologyEntity.DiscoveryStatus m_discoveryStatus;
	private Long createTime;
	private Long modifyTime;
    private TopologyEntity.Type m_type;

	protected AbstractTopologyBasicEntity() {}

	/**
	 * Goes through the public setter, so a subclass overriding setDiscoveryStatus sees the initial
	 * value as well.
	 */
	protected AbstractTopologyBasicEntity(TopologyEntity.DiscoveryStatus discoveryStatus) {
		setDiscoveryStatus(discoveryStatus);
	}

	@Override
     public TopologyEntity.DiscoveryStatus getDiscoveryStatus() {
	    return m_discoveryStatus;
	}

	@Override
	abstract public TopologyEntity.Type getType();

	public void setType(TopologyEntity.Type type) {
	    this.m_type = type;
    }

	public void setDiscoveryStatus(TopologyEntity.DiscoveryStatus discoveryStatus) {
	    this.m_discoveryStatus = discoveryStatus;
	}

	@Override
     public Long getId()
	{
		return m_id;
	}

	@Override
     public void setId(Long id)
	{
		m_id = id;
	}

	@Override
     public Long getCreateTime() {
		return createTime;
	}

	@Override
     public void setCreateTime(Long timeInMillis) {
		createTime = timeInMillis;
	}

	@Override
     public Long getModifyTime() {
		return modifyTime;
	}

	@Override
     public void setModifyTime(Long timeInMillis) {
		modifyTime = timeInMillis;
	}
}
