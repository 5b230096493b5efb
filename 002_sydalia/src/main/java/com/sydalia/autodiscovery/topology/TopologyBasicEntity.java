package com.sydalia.autodiscovery.topology;

/**
 * What every discovered item (server, instance, socket, connection) has: an id, its kind, how
 * fully it was discovered and its create/modify times in milliseconds.
 */
public interface TopologyBasicEntity
{
    public TopologyEntity.DiscoveryStatus getDiscoveryStatus();

    public TopologyEntity.Type getType();

    public Long getId();

    public void setId(Long id);

    public Long getCreateTime();

    public void setCreateTime(Long timeInMillis);

    public Long getModifyTime();

    public void setModifyTime(Long timeInMillis);
}
