/*
 * Editable ConnectorDescriptor: adds setters for name, home and class name and overrides both
 * createProperties factories to return MutableProperties. Because the base constructors build
 * properties through those factories, the cast in getMutableProperties holds for instances of this
 * class, including one copied from a plain ConnectorDescriptor.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.io.File;

public class MutableConnectorDescriptor extends ConnectorDescriptor
{
    private static final long serialVersionUID = 1L;

    public MutableConnectorDescriptor()
    {
        super();
    }


    public MutableConnectorDescriptor(
            ConnectorDescriptor that)
    {
        super(that);
    }


    protected Properties createProperties()
    {
        return new MutableProperties();
    }

    protected Properties createProperties(Properties that)
    {
        return new MutableProperties(that);
    }


    public void setConnectorName(
            String connectorName)
    {
        this.connectorName = connectorName;
    }

    public void setConnectorHome(
            File connectorHome)
    {
        this.connectorHome = connectorHome;
    }

    public void setClassName(
            String className)
    {
        this.className = className;
    }

    /**
     * Same object as getProperties, typed for editing; a further subclass whose factory returned
     * another type would make this cast throw ClassCastException.
     */
    public MutableProperties getMutableProperties()
    {
        return
            (MutableProperties)this.properties;
    }
}
