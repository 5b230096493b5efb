/*
 * Sends the registry request built by the superclass to the "in-registry" service at a proxy alias
 * and wraps the reply in a RegistryResponseHandler. A successful reply is written to the backup
 * file when one is set. When any step fails, the response saved in that backup is read instead.
 * Only when that read fails too does the caller get an InfraException.
 */
package com.sydalia.shared.util.registry;

import com.sydalia.infra.registry.sync.RegistrySyncLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

/*
* Class that sends a registry request to a proxy and handles the answer
*/
public class ProxyRegistryHandler extends RegistryRequestBuilder {
    private int m_proxyId;
    /**
     * Set either directly or derived from the proxy id, and the last setter called wins.
     */
    private String m_alias;

    /*
     * CTOR
     */
    public ProxyRegistryHandler(int proxyId) throws PssInternalException {
        super();

        // Besides storing the id, this replaces the alias with "/proxy/" plus the id.
        setProxyId(proxyId);
    }


    /*
     * CTOR
     */
    public ProxyRegistryHandler(String alias) throws PssInternalException {
        super();

        // The proxy id is left at 0 here, because only the alias identifies the target.
        setAlias(alias);
    }


    /*
     * set proxy's Id
     */
    public void setProxyId(int proxyId) throws PssInternalException {
        m_proxyId = proxyId;

        // Id 12 gives the alias "/proxy/12".
        setAlias("/proxy/" + Integer.toString(m_proxyId));
    }


    /*
     * set proxy's alias
     */
    public void setAlias(String alias) throws PssInternalException {
        m_alias = alias;
    }


    /*
     * get proxy's Id
     */
    public int getProxyId() throws PssInternalException {
        return m_proxyId;
    }


    /*
     * send request to proxy
     */
    public RegistryResponseHandler sendRequestToProxy() throws PssInternalException  {
        // Uses the alias stored by the last setter or constructor.
        return sendRequestToProxy(m_alias);
    }


    /*
     * send request to proxy
     */
    public RegistryResponseHandler sendRequestToProxy(String alias) throws PssInternalException  {
        RegistryResponseHandler rh = null;

        try {
            ClientData data	= new ClientData(this.toDocument());

            ClientRequestor requestor = 
                new ClientRequestor("in-registry", alias);

            data = requestor.sendAndReceive(data);

            //log the response to file
            if (null != m_backupFile) {
                // The response is saved before it is parsed, so a later failed send can fall back
                // to it.
                backupResponse(data.getReturnedXml());
            }

            rh = new RegistryResponseHandler(data.getReturnedXml());
        } catch(Exception e) {
            // Any exception lands here, including one from parsing the returned XML or writing the
            // backup.
            rh = handleError(e);
        }

        return rh;
    }

    //--------------------------------------------------------------
    //----------------------  private methods ---------------------
    //--------------------------------------------------------------

    /*
     * fall back to the backed-up response after a send error
     */
    private RegistryResponseHandler handleError(Exception e) throws PssInternalException {
        try {
            RegistrySyncLogger.getLogger().log(Level.FINE, "-1", "ERROR in sending request trying to " +
            "read response from backup file ", null, e);

            RegistryResponseHandler rh2 = new RegistryResponseHandler(readResponseFromBackup());
            return rh2;
        } catch (Exception e2) {
            RegistrySyncLogger.getLogger().log(Level.FINE, "-1", "Error sending request to I3FP's registry.", null, e);

            // The thrown exception wraps the original send error e, not the backup-read error e2.
            throw new InfraException(e, "unable to send request via communication");
        }
    }
}
