package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.tac.TACException;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Utilities;

/**
 * Loads the Oracle Applications domain member through the registered OAXMLLoader, from the
 * configuration directory of the indepth.j2ee.server bootstrap property and the server's jvm name,
 * with the i3 home (the part of that path before "products") that its data directory is read under.
 */
public class OAConfigurationLoader {

    private static Trace trace = Trace.getInstance(OAConfigurationLoader.class);

    private OAConfigurationLoader() {
    }

    /**
     * @return the domain member, or null when no OAXMLLoader implementation is registered.
     */
    public static OADomainMember loadOAConfiguration() throws TACException {
        // A missing property throws NullPointerException on the next line.
        String server = BootstrapProperties.getInstance().getProperty("indepth.j2ee.server");
        // The +1 keeps the trailing separator in configDir.
        String configDir = server.substring(0, Utilities.getLastIndexOfFileSeparatorInDirectoryPath(server) + 1);
        String jvmName = ConfigManager.getFullyQualifiedServerId();
        trace.log(TraceLevel.VERBOSE, "Calling OAXMLLoader.load(" + configDir + ", " + jvmName + ")");
        OADomainMember member = OAXMLLoader.load(configDir, jvmName);
        // The data directory is read relative to the i3 home, as ConfigurationLoader sets it.
        if (member != null) {
            // A path without "products" makes indexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException; e.g. "/opt/i3/products/x" gives "/opt/i3/".
            member.setI3Home(server.substring(0, server.indexOf("products")));
        }
        return member;
    }
}
