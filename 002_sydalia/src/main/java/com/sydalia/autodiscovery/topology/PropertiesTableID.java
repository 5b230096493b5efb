/*
 * Keys a property by its name and value while keeping a link to the owning entity; equality and
 * hash ignore that entity, so the same name and value on two entities give equal keys.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

/**
 * Compound key of an entity property, made of the property name and value.
 */
public class PropertiesTableID implements Serializable {

    private static final long serialVersionUID = -7619733529560049895L;
    private AbstractTopologyEntity m_entity;
    private String name;
    private String m_value;

    public PropertiesTableID() {
    }

    public PropertiesTableID(AbstractTopologyEntity entity, String propertyName, String value) {
        m_entity = entity;
        this.name = propertyName;
        this.m_value = value;
    }

    public String getName() {
        return (name);
    }

    /**
     * Setters are private; outside this class the fields change only through the constructor.
     */
    private void setName(String propertyName) {
        this.name = propertyName;
    }

    public TopologyEntity getEntity() {
        return (m_entity);
    }

    private void setEntity(AbstractTopologyEntity topologyEntity) {
        this.m_entity = topologyEntity;
    }

    private void setValue(String value) {
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }

    public boolean equals(Object obj) {
        boolean rc = (obj == this);

        if (!rc && obj instanceof PropertiesTableID) {
            PropertiesTableID otherObj = (PropertiesTableID) obj;
            // Name and value must be non-null on this side or equals throws NullPointerException.
            rc = this.name.equals(otherObj.getName()) && m_value.equals(otherObj.getValue());
        }

        return rc;

    }

    public int hashCode() {
        int rc = new StringBuffer().append(name).append("_").append(m_value).toString().hashCode();

        return rc;
    }

    public String toString() {
        // Needs a non-null entity for its name.
        return new StringBuffer().append("Entity:").append(this.m_entity.getName()).append(" PropertyName:").append(this.name).append(" PropertyValue:").append(
                this.m_value).toString();
    }

}
