package com.sydalia.javaperf.j2c.management;

import java.util.Iterator;

/**
 * Defines a JavaBean-like property provider.
 */
public interface PropertyContainer
{
    /**
     * Sets a specified property.
     * @param name the canonical property name
     * @param value the new value
     */
    void setProperty( String name, Object value );

    /**
     * Retrieves the named property.
     * @param name the canonical property name
     * @return the property value
     */
    Object getProperty( String name );

    /**
     * Retrieves an Iterator of the currently available properties.
     */
    Iterator getPropertyKeys();

    /**
     * Retrieves the named property as a String value.
     * @param name the canonical property name
     * @return the property value as a String
     */
    String getPropertyAsString( String name );

    /**
     * Retrieves the named property as an int value.
     * @param name the canonical property name
     * @return the property value as an integer
     */
    int getPropertyAsInt( String name );

    /**
     * Retrieves the named property as a boolean value.
     * @param name the canonical property name
     * @return the property value as a boolean
     */
    boolean getPropertyAsBool( String name );
}
