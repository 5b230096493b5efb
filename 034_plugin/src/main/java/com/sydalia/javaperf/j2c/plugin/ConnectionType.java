package com.sydalia.javaperf.j2c.plugin;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An instance of ConnectionType indicates the type of the client process that has requested connection.
 */
public final class ConnectionType {

    /**
     * Looks up a type by its tag field; where a tag is shared the first listed type wins; unmatched
     * input yields null, not UNKNOWN.
     */
    public static ConnectionType findByTag(final int tag) {
        for (final Iterator i = values.iterator(); i.hasNext();) {
            final ConnectionType type = (ConnectionType) i.next();
            if (type.tag == tag) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches the exact name, including the trailing padding some names carry, so a trimmed id
     * finds nothing; a null or unmatched id falls back to UNKNOWN.
     */
    public static ConnectionType findById(String id) {
        for (final Iterator i = values.iterator(); i.hasNext();) {
            final ConnectionType type = (ConnectionType) i.next();
            if (type.name.equals(id)) {
                return type;
            }
        }
        return UNKNOWN;
    }
    /**
     * Types built with a null factory have no connection adapter to create.
     */
    public static final ConnectionType UNKNOWN = new ConnectionType("UNKNOWN", 0, null);
    public static final ConnectionType LOGGER = new ConnectionType("Logger      ", 1,
            LoggerConnectionAdapter.getConnectionAdapterFactory());
    public static final ConnectionType CMD_SERVER = new ConnectionType("CmdServer   ", 2,
            CommandServerConnectionAdapter.getConnectionAdapterFactory());
    public static final ConnectionType HPROF = new ConnectionType("HPROF", 3, null);
    public static final ConnectionType GUI = new ConnectionType("GUI", 4, null);
    public static final ConnectionType ADMIN = new ConnectionType("ADMIN", 5, null);
    public static final ConnectionType AAA = new ConnectionType("Pebbles AAA ", 6,
            ArchiveAgentConnectionAdapter.getConnectionAdapterFactory());
    public static final ConnectionType SURVEY = new ConnectionType("SURVEY", 7, null);
    public static final ConnectionType RMI = new ConnectionType("RMI         ", 8,
            RMIConnectionAdapter.getConnectionAdapterFactory());
    /**
     * RMIJVM shares tag 8 with RMI; findByTag(8) returns RMI, the first listed type with that tag.
     */
    public static final ConnectionType RMIJVM = new ConnectionType("RMI(JVM)    ", 8,
            RMIJVMConnectionAdapter.getConnectionAdapterFactory());
    public static final ConnectionType AGENT_MGR = new ConnectionType("AgentManager", 9,
            AgentManagerConnectionAdapter.getConnectionAdapterFactory());
    public static final ConnectionType DOTNET = new ConnectionType("DotNet      ", 10,
            DotNetConnectionAdapter.getConnectionAdapterFactory());
    
    private final String name;
    private final int tag;
    private final ConnectionAdapterFactory connectionAdapterFactory;

    private ConnectionType(final String name, final int tag, final ConnectionAdapterFactory connectionAdapterFactory) {
        this.name = name;
        this.tag = tag;
        this.connectionAdapterFactory = connectionAdapterFactory;
    }

    /**
     * Return the <code>{@link ConnectionAdapterFactory}</code> that can create an associated connection adapter.
     * 
     * @return the associated factory, or null if there is none
     */
    public ConnectionAdapterFactory getConnectionAdapterFactory() {
        return connectionAdapterFactory;
    }

    public String toString() {
        return name;
    }

    /**
     * Must stay declared after the constants: static fields initialize in textual order, and an
     * earlier list would capture nulls.
     */
    private static final List values = Arrays.asList(new ConnectionType[] { UNKNOWN, LOGGER, CMD_SERVER, HPROF, GUI,
            ADMIN, AAA, SURVEY, RMI, RMIJVM, AGENT_MGR, DOTNET});
}
