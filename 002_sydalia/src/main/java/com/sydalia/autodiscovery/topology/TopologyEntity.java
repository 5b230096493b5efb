package com.sydalia.autodiscovery.topology;

import java.util.Map;

/**
 * A named topology entity with properties, kept by name; a property may hold several values.
 */
public interface TopologyEntity extends TopologyBasicEntity
{
    /** The kind of entity. */
    public enum Type { SERVER, INSTANCE, SOCKET, CONNECTION }

    /** FULL when the entity was probed itself, PARTIAL when it is only known from another one. */
    public enum DiscoveryStatus { FULL, PARTIAL }

    public String getServerName();

    public void setName(String name);

    public String getName();

    public String getProperty(String propertyName);

    public Map<String,String> getEntityProperties();

    public void removeProperty(Property property);

    public void removePropertyByName(String propertyName);

    public boolean hasProperty(String propertyName);

    public void addProperty(String propertyName, String propertyValue);
}
