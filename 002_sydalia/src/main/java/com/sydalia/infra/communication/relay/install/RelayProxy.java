package com.sydalia.infra.communication.relay.install;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.communication.relay.i3fp.I3FPRelay;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jdom.Element;

/**
 * this code is executed to activate or rollback a relay to server 
 */
public class RelayProxy {
    private DbProxy m_oldDbProxy;
    private DbProxy m_newDbProxy;
    
    public RelayProxy(DbProxy oldDbProxy, DbProxy newDbProxy)
    throws PssInternalException {
        m_oldDbProxy = oldDbProxy;
        m_newDbProxy = newDbProxy;
    }
    
    /**
     * Acts only when the relay-to-main flag changes between the old and new proxy. If the flag is
     * the same on both, nothing happens.
     */
    public void doWork() throws PssInternalException {
        if (!m_oldDbProxy.getRelayToMain() && m_newDbProxy.getRelayToMain()) {
            updateToRelay();
            return;
        }
        if (m_oldDbProxy.getRelayToMain() && !m_newDbProxy.getRelayToMain()) {
            rollbackRelay();
            return;
        }
    }
    
    /**
     * modify local registry and the proxy's registry copy, then sync with server
     */
    private void setRegistryRelayActive(boolean active) throws PssInternalException {
        // The relay settings tree is edited on main and then copied into this proxy's registry
        // copy under /main/registry_proxies/proxy<id>. The target directory is created before
        // setTree writes into it.
        Element mainSettings = QuickRegistry.getTree("/registry/products/infrastructure/relay/settings/");
        mainSettings.getChild("active").setText(String.valueOf(active));
        QuickRegistry.createDir("/main/registry_proxies" +
                "/proxy"+m_newDbProxy.getId()+"/registry/products/infrastructure/relay/settings/");
        QuickRegistry.setTree("/main/registry_proxies"+
                "/proxy"+m_newDbProxy.getId()+"/registry/products/infrastructure/relay/",mainSettings);
        RegistrySync registrySync = new RegistrySync();
        // The sync also handles disabled proxies, so this proxy's copy goes out through it.
        registrySync.setHandleDisabledProxies(true);
        registrySync.sync();
    }

    /**
     * 1. -update local registry on main (whole main not just this server)
     * 2. -start i3fp remote manager (before issuing the switch message to the server)
     * 3. .issue in-restart-proxy to server <--------exception may occur here
     * 4. .try to connect to server <-----------
     * 5. .connect from server to main i3fp with ping				|
     */
    private void updateToRelay() throws PssInternalException {
        // The registry is updated and the local i3fp relay is started before the switch message,
        // so the relay is already running when the server restarts its listener.
        setRegistryRelayActive(true);
        new I3FPRelay(m_newDbProxy.getFullName(), m_newDbProxy.getPort()).start();
        sendRequestToSwitch("in-restart-proxy");
        tryToConnectToServer("install");
        //as we get here we know the server can connect to our i3fp relay
        checkServerCanGetToI3FP();		
    }
    
    /**
     * 1. -update local registry on main (whole main not just this server)
     * 2. -issue in-restart-proxy to server <--------exception may occur here
     * 3. .stop i3fp relay manager		|	
     * 4. .try to connect to server <-----------
     */
    private void rollbackRelay() throws PssInternalException {
        setRegistryRelayActive(false);
        // The order is reversed from install: the switch message goes out first, and the local
        // relay is stopped only after it.
        sendRequestToSwitch("in-restart-proxy");
        I3FPRelay.stopServer(m_newDbProxy.getFullName());
        tryToConnectToServer("rollback");
    }
    
    /**
     * i will allow 20 pings, 5 seconds apart, for server to give the green lamp
     */
    private void checkServerCanGetToI3FP() throws PssInternalException {
        // There are up to 20 attempts with 19 sleeps of 5 s between them, which is about 95 s plus
        // ping time before the last failure is rethrown.
        int currTry = 1;
        while (true) {
            try {
                checkServerCanGetToI3FPOnce();
                return;
            }
            catch (InfraException infraExc) {
                if (currTry >= 20) {
                    throw infraExc;
                }
                EnhancedTime.sleep(5000); //sleep 5 seconds between each ping
            }
            currTry++;
        }
    }
    
    private void checkServerCanGetToI3FPOnce() throws PssInternalException {
        String result;
        try {
            ClientData cd = new ClientData(new ByteArrayInputStream("PING".getBytes("UTF-8")));
            // This ping is addressed by the alias /proxy/<id>/main, not by host and port. It
            // passes only if the reply contains "PONG".
            String alias = "/proxy/"+m_newDbProxy.getId() + "/main";
            ClientRequestor cr = new ClientRequestor("in-ping-pong", alias);
            cd = cr.sendAndReceive(cd);
            result = new EnhancedInputStream(cd.getReturnedInputStream()).loadToString();
        }
        catch(Exception exc) {
            throw new InfraException(exc, "error trying to findout if server can get to i3 FocalPoint");
        }
        RelayLogger.fine("result from ping i3fp is: (" + result + ")");
        if (result.indexOf("PONG") == -1) {
            throw new InfraException(null, "server (" + m_newDbProxy.getAlias() + ") cannot connect to main i3.");
        }
    }
    
    //simply loop and make sure the newDbProxy succeeded in starting the listener
    //on timeout we get exception
    private void tryToConnectToServer(String operation) throws PssInternalException {
        // The window is 5 * 60000 = 300000 ms. The check runs after each 5 s sleep, so there are
        // about 60 checks at most, and the restarting listener is never probed at once.
        long until = System.currentTimeMillis() + 5 * 60000;//5 minutes
        while(System.currentTimeMillis() < until) {
            EnhancedTime.sleep(5000);
            if (new CommunicationVerifier().isListenerUp(m_newDbProxy.getFullName(), m_newDbProxy.getPort())) {
                return;
            }
        }
        throw new InfraException(null, "relay " + operation + " on server (" + m_newDbProxy.getAlias() + ") failed,i3 listener did not start");
    }
    
    private void sendRequestToSwitch(String switchMessageCode) throws PssInternalException {
        try {
            ClientData cd = new ClientData(new ByteArrayInputStream("dummy".getBytes("UTF-8")));
            ClientRequestor cr = new ClientRequestor(switchMessageCode, m_newDbProxy.getFullName(), m_newDbProxy.getPort());
            cd = cr.sendAndReceive(cd);

            //wait for server to send data, or close the socket, to enable us to ensure switch message in queue
            InputStream in = cd.getReturnedInputStream();
            // Reading the reply to its end blocks until the server answers or closes the socket.
            new EnhancedInputStream(in).copyTo(null);
        }
        catch (Exception exc) {
            // Only a failure to connect aborts. Any other error is logged and swallowed, since the
            // server may drop the connection while its listener restarts.
            if (CommunicationConnectException.isConnectError(exc)) {
                throw new InfraException(exc, "cannot connect to server (" + m_newDbProxy.getFullName() + ")");
            }
            else {
                RelayLogger.fine("This exception might happen since we stop the listener", exc);
            }
        }
    }
}
