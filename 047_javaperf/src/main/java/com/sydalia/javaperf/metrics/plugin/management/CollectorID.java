/*
 * Immutable key naming a metrics collector by type, version and an optional server, with an
 * optional collector name carried alongside. Equality and hashing use only type, version and
 * server, so the ID works as a map or set key whatever name it carries. The three constructors
 * differ only in which optional fields they leave null.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import com.sydalia.javaperf.metrics.plugin.management.util.ObjectUtilities;

import java.io.Serializable;

public class CollectorID implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Leaves server and collector name null, so toString prints only type/version.
     */
    public CollectorID(
            String type,
            String version)
    {
        super();
        this.collectorType = type;
        this.collectorVersion = version;
        this.serverID = null;
        this.collectorName=null;
    }

    public CollectorID(
            String type,
            String version,
            ServerID server)
    {
        super();
        this.collectorType = type;
        this.collectorVersion = version;
        this.serverID = server;
        this.collectorName=null;
    }

    public CollectorID(
            String type,
            String version,
            ServerID server, String collectorName)
    {
        super();
        this.collectorType = type;
        this.collectorVersion = version;
        this.serverID = server;
        this.collectorName =collectorName;
    }


    /**
     * XOR of the three per-field hashes; collectorName is left out to stay consistent with equals,
     * which also ignores it.
     */
    public int hashCode()
    {
        return
                ObjectUtilities.hashCode(collectorType) ^
                ObjectUtilities.hashCode(collectorVersion) ^
                ObjectUtilities.hashCode(serverID);
    }

    public boolean equals(Object obj)
    {
        // Routes to the typed overload; any other type falls to Object.equals, which is identity
        // and so returns false here.
        if (obj instanceof CollectorID)
        {
            CollectorID that = (CollectorID) obj;
            return this.equals(that);
        }

        return super.equals(obj);
    }

    public boolean equals(CollectorID that)
    {
        if (that == this)
        {
            return true;
        }

        if (that == null)
        {
            return false;
        }

        // Two IDs that differ only in collectorName compare equal.
        return
                ObjectUtilities.equals(this.collectorType, that.collectorType) &&
                ObjectUtilities.equals(this.collectorVersion, that.collectorVersion) &&
                ObjectUtilities.equals(this.serverID, that.serverID);
    }

    public String getCollectorType()
    {
        return this.collectorType;
    }

    public String getCollectorVersion()
    {
        return this.collectorVersion;
    }

    public ServerID getServerID()
    {
        return this.serverID;
    }

    public String toString()
    {
        // With a server the result is server:type/version; without one, type jvm and version 1.0
        // give jvm/1.0. A null part is printed as the text null.
        if (serverID != null)
        {
            return new StringBuffer()
                    .append(serverID)
                    .append(":")
                    .append(collectorType)
                    .append("/")
                    .append(collectorVersion)
                    .toString();
        }
        else
        {
            return new StringBuffer()
                    .append(collectorType)
                    .append("/")
                    .append(collectorVersion)
                    .toString();
        }
    }


    public String getCollectorName() {
        return collectorName;
    }


    private final String collectorType;
    private final String collectorVersion;
    private final ServerID serverID;
    /**
     * Takes no part in equals, hashCode or toString.
     */
    private final String collectorName;
}
