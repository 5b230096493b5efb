package com.sydalia.javaperf.metrics.plugin.management;

import com.sydalia.javaperf.metrics.plugin.management.util.ObjectUtilities;

import java.io.Serializable;

/**
 * Identifies a monitored server by its name, which is also the name of its configuration
 * directory; two IDs with the same name are equal.
 */
public class ServerID implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ServerID(
            String serverName)
    {
        super();

        this.serverName = serverName;
    }

    public int hashCode()
    {
        // Equal IDs must hash alike, so hashCode and equals both rest on serverName alone.
        return ObjectUtilities.hashCode(this.serverName);
    }

    public boolean equals(Object obj)
    {
        return
                obj instanceof ServerID &&
                ObjectUtilities.equals(this.serverName, ((ServerID) obj).serverName);
    }

    public String toString()
    {
        return this.serverName;
    }

    private final String serverName;
}
