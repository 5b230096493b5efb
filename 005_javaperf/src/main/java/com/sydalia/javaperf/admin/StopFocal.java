package com.sydalia.javaperf.admin;

import com.sydalia.javaperf.lib.shutdown.ShutdownManager;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

public class StopFocal implements ServerClassInterface
{
    public void serverClassFunction(ServerClassDataInterface objData)
    {
	// Serving any request through this entry point ends the JVM; the request data is ignored.
	notifyShutdown();
    }

    /**
     * This informs the Javaperf shutdown manager that Javaperf is shutting down.
     */
    public static void notifyShutdown()
    {
        ShutdownManager.notifyShutdown();
        // Runs only after the shutdown manager has been notified, so its work happens before the
        // process exits with status 0.
        System.exit(0);
    }
}
