package com.sydalia.autodiscovery.topology;

import java.util.Map;

/**
 * A named topology entity with properties, kept by name; a property may hold several values.
 */
public interface TopologyEntity extends TopologyBasicEntity
{
    public void setName(String name);

    public String getName();

    /**
     * A property may hold several values, yet this and getEntityProperties give one String per
     * name.
     */
    public String getProperty(String propertyName);

    public Map<String,String> getEntityProperties();

    public void removeProperty(Property property);

    public void removePropertyByName(String propertyName);

    public boolean hasProperty(String propertyName);

    /**
     * A name may hold several values, so adding need not replace an earlier value.
     */
    public void addProperty(String propertyName, String propertyValue);
}
