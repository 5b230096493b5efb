/*
 * Describes a connector by name, home directory, implementing class name and a Properties set. The
 * Properties object is built by the protected createProperties factories, which both constructors
 * call, so a subclass chooses the Properties type; the other fields are protected so subclasses
 * can fill them.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.io.File;
import java.io.Serializable;

public class ConnectorDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ConnectorDescriptor()
    {
        super();
        this.properties = createProperties();
    }


    /**
     * Copies the three scalar fields directly and builds the Properties through
     * createProperties(that.properties), so a subclass override decides the type of the copy.
     */
    public ConnectorDescriptor(
            ConnectorDescriptor that)
    {
        super();

        this.connectorName = that.connectorName;
        this.connectorHome = that.connectorHome;
        this.className = that.className;

        this.properties = createProperties(that.properties);
    }

    protected Properties createProperties()
    {
        return new Properties();
    }

    protected Properties createProperties(Properties that)
    {
        return new Properties(that);
    }

    public String getConnectorName()
    {
        return this.connectorName;
    }

    public File getConnectorHome()
    {
        return this.connectorHome;
    }

    public String getClassName()
    {
        return this.className;
    }

    public Properties getProperties()
    {
        return this.properties;
    }

    protected String connectorName;
    protected File connectorHome;
    protected String className;

    protected final Properties properties;
}
