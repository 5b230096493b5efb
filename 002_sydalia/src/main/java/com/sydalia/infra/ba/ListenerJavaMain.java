package com.sydalia.infra.ba;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.PreciseServer;

/**
 * Starts the infrastructure listener of the focal point on the ports of its site configuration
 * (infra/listener/etc/listener_ports.xml under the root folder), serving the services of the
 * listener entries, as the focal point's own start does before its other services. The focal
 * point that the registry names as main (or any while none is named) runs the main's queries
 * itself. The process table reader (OsProcessByAd) recognises the listener process by this name.
 */
public class ListenerJavaMain
{
	public static void main(String[] args) throws Exception
	{
		// Both flags are set before the listeners start, so every request they serve already sees
		// them.
		CommunicationForI3FP.inI3FP = true;
		// Whether this JVM is the main decides if the main's queries run here.
		CommunicationForI3FP.inMain = MainThread.isMainJvm();
		new PreciseServer(CommunicationConsts.PRODUCTCODE_INFRA).startListeners();
	}
}
