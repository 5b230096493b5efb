package com.sydalia.infra.communication.relay;

import com.sydalia.shared.util.registry.QuickRegistry;

/**
 * this class holds some parameters for the relay product.
 * the ping delay is read from the registry, the rest are hard coded.
 */
public class RelayParameters
{
    /**
     * carriage return and line feed combination
     */
    public final static String CRLF = "\r\n";
    /**
     * double carriage return and line feed
     */
    public final static String DOUBLE_CRLF = CRLF + CRLF;

    /**
     * The relay handshake begins like an HTTP request line so it can pass through HTTP-aware
     * paths.
     */
    public final static String HTTP_SIGN = "GET / HTTP/1.1" + CRLF;

    public final static String CONTROL_SIGN = "CONTROL";

    public final static String REQUEST_SIGN = "REQUEST";
    /**
     * relay ping to i3fp server command
     */
    public static final String PING = "PING";

    /**
     * Registry names are added to this prefix; e.g. "relay-ping-delay-seconds".
     */
    private static final String LISTENER_REGISTRY_PATH = "/registry/products/infrastructure/communication/settings/";

    /**
     * cached ping delay in seconds
     */
    private static Integer myPingDelay = null;

    /**
     * how often to ping
     *
     * @return ping delay seconds
     */
    public static int pingDelay()
    {
        // The delay is read once and cached; the check is not synchronized, so two threads may
        // both read it.
        if (myPingDelay == null)
        {
            String delay = getFromRegistry("relay-ping-delay-seconds", "120");
            // A value that is not a number throws NumberFormatException here, and nothing is
            // cached.
            myPingDelay = new Integer(delay);
        }
        return myPingDelay;
    }
    
    private static String getFromRegistry(String name, String defaultVal)
    {
        try
        {            
            // A null value from the registry is returned as is and is not replaced by the default;
            // only an exception brings in the default.
            String result = QuickRegistry.getValue(LISTENER_REGISTRY_PATH + name);
            return result;
        }
        catch (Exception ex)
        {
            String error = "cannot get " + name + " from registry, default applied (" + defaultVal + ")";
            RelayLogger.warning(1000052, new Object[]{error}, ex);
            return defaultVal;
        }
    }
}
