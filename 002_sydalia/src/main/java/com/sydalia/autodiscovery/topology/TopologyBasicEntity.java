package com.sydalia.autodiscovery.topology;

/**
 * What every discovered item (server, instance, socket, connection) has: an id, its kind, how
 * fully it was discovered and its create/modify times in milliseconds.
 */
public interface TopologyBasicEntity
{
    /** The kind of entity. */
    public enum Type { SERVER, INSTANCE, SOCKET, CONNECTION }

    /** FULL when the entity was probed itself, PARTIAL when it is only known from another one. */
    public enum DiscoveryStatus { FULL, PARTIAL }

    /**
     * FULL means the entity was probed itself. PARTIAL means it is only known from another one.
     * Callers should check this before relying on the rest of the entity.
     */
    public DiscoveryStatus getDiscoveryStatus();

    public Type getType();

    public String getServerName();

    public Long getId();

    public void setId(Long id);

    /**
     * Times are milliseconds held as boxed Longs. Being objects, they can be null where a
     * primitive could not.
     */
    public Long getCreateTime();

    public void setCreateTime(Long timeInMillis);

    public Long getModifyTime();

    public void setModifyTime(Long timeInMillis);
}
