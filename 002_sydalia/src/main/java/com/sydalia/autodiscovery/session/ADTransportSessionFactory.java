/*
 * Hands out transport sessions through the shared pool, which returns a valid pooled session for
 * the host or creates and connects a new one. The name-only overload first looks up the server id.
 */
package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;

public class ADTransportSessionFactory {

    public static ADTransportSession createADTransportSession(Integer serverId, String hostName) throws PssInternalException {
        ADTransportSession session = ADTransportSessionPool.getInstance().getSession(serverId, hostName);
        return session;
    }

    public static ADTransportSession createADTransportSession(String hostName) throws PssInternalException, ADException {
        MainThread.verifyNotMainThread();
        //get the server Id from Infra
        DbServer dbServer = DbServer.loadByNameGlobal(hostName,false,true);
        // Passes the looked-up id on, so the pool's listener and OS lookups get a server id rather
        // than null.
        return createADTransportSession(Integer.valueOf(dbServer.getId()),hostName);
    }

}
