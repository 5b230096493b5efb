/*
 * Wraps a PropertiesTableID and passes name, value, equality and hash through to it, so two
 * properties are equal when their names and values match.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

public class Property implements Serializable {

    private static final long serialVersionUID = 8448387263340664619L;
    private PropertiesTableID m_propertyID;

    /**
     * Leaves the key null, so getName, getValue, hashCode and equals against another object throw
     * NullPointerException until a key is set.
     */
    public Property() {
    }

    public Property(String name, String value, TopologyEntity topologyEntity) {
        this();
        // The entity must be an AbstractTopologyEntity or the cast throws ClassCastException.
        this.setPropertyID(new PropertiesTableID((AbstractTopologyEntity) topologyEntity, name, value));
    }

    public String getName() {
        return m_propertyID.getName();
    }

    public String getValue() {
        return m_propertyID.getValue();
    }

    public String toString() {
        return new StringBuffer().append("property:").append(m_propertyID).toString();
    }

    public boolean equals(Object o) {
        boolean rc = (this == o);

        if (!rc && o instanceof Property) {
            Property property = (Property) o;
            rc = this.m_propertyID.equals(property.getPropertyID());
        }

        return rc;
    }

    public int hashCode() {
        return m_propertyID.hashCode();
    }

    public PropertiesTableID getPropertyID() {
        return m_propertyID;
    }

    private void setPropertyID(PropertiesTableID propertyID) {
        this.m_propertyID = propertyID;
    }

}
