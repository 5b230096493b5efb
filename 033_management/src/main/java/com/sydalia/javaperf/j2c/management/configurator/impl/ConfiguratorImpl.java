package com.sydalia.javaperf.j2c.management.configurator.impl;

import com.sydalia.javaperf.j2c.management.configurator.Configurator;

/**
 * Base for the configurators of one host:port; the subclasses give the type, the validation and
 * the commit.
 */
public abstract class ConfiguratorImpl
    implements Configurator
{
    protected String host;
    protected String port;

    /**
     * Host and port are kept as the given strings; the port is neither parsed nor checked here.
     */
    public ConfiguratorImpl(String host, String port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }
}
