/*
 * carries a Requests batch to a server. perform refuses unmonitored servers, then runs the batch
 * in process when the server has a local address, or sends it as xml to the "in-harvester"
 * listener and reads the answer. The answer stream is first checked for its six-character status
 * code by ErrorCheckInputStream, and only then handed to the same Requests object for processing,
 * which is why perform keeps the batch in a field.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * this will allow sending data to the server, letting the server perform actions on remote machine
 * 
 */
public class HarvesterRequestor
{
    private DbServer m_dbServer;
    /**
     * set by perform and read by handleReturnedInput when the remote answer arrives.
     */
    private Requests m_requests;

    public HarvesterRequestor(DbServer dbServer)
    {
        m_dbServer = dbServer;
    }

    /**
     * perform will perform the requests.
     * requests for a server on the local machine are performed directly, otherwise they are sent as xml to the server.
     *
     * @param requests
     * @throws com.sydalia.shared.util.exception.PssInternalException
     */
    public void perform(Requests requests) throws PssInternalException
    {
        if (!m_dbServer.getMonitored())
        {
        	// logged by code and server name before the exception, so the refusal also shows in
        	// the harvester log.
        	HarvesterLogger.logInfo("1000959", new String[] {m_dbServer.getName()});
            throw new InfraException(new UiMessage("cannot harvest from an unmonitored server (" + m_dbServer.getName() + ")"));
        }
        m_requests = requests;
        //if on local machine, just perform directly
        SiteConfigParms site = new SiteConfigParms();
        if (site.isLocalAddress(m_dbServer))
        {
            localPerform(requests);
        }
        else
        {
            remotePerform(requests);
        }
    }

    private void localPerform(Requests requests) throws PssInternalException
    {
        // no status code or returned stream is involved here; errors come straight from Requests.
        requests.localPerform();
    }

    private void remotePerform(Requests requests) throws PssInternalException
    {
        Element e = requests.toXml();

        HarvesterLogger.logFine("sending xml to server(" + m_dbServer.getName() + ")", e);
        InputStream in = sendXml(new Document(e));

        handleReturnedInput(in);
    }

    private InputStream sendXml(Document doc) throws PssInternalException
    {
        try
        {
            return sendDataExceptionSafe(doc);
        }
        catch (CommunicationException ex)
        {
            throw new InfraException(ex, "error in communication with server (" + m_dbServer.getName() + ")");
        }
    }

    private InputStream sendDataExceptionSafe(Document doc) throws PssInternalException
    {
        //the target server id tells the listener which server the request is for
        ClientRequestor req = new ClientRequestor("in-harvester", "/server_id/" + m_dbServer.getId());
        ClientData data = new ClientData(doc);

        // the reply stream is returned unread; reading happens in handleReturnedInput.
        data = req.sendAndReceive(data);

        InputStream ret = data.getReturnedInputStream();

        return ret;
    }

    private void handleReturnedInput(InputStream in) throws PssInternalException
    {
        ErrorCheckInputStream checkIn = new ErrorCheckInputStream(in);

        try
        {
            checkIn.doChecks();
        }
        catch (IOException ex)
        {
            try
            {
                // closed only on failure; on success the stream is passed on still open.
                checkIn.close();
            }
            catch (Exception exx)
            {
                //ignored, the original error is reported
            }
            String errorMessage = "error returned from server (" + m_dbServer.getName() + ")";
            InfraException exax = new InfraException(ex, errorMessage);

            // long messages, such as a long error text from the server, are logged in full at fine
            // level and replaced by a new exception holding only the first 100 characters and no
            // cause; e.g. a 450-character message gives a 100-character excerpt.
            if (ex.getMessage().length() > 300)
            {
                HarvesterLogger.logFine(errorMessage, null, ex);
                exax = new InfraException(null, "error returned from server (" + m_dbServer.getName() + ") Error: " + ex.getMessage().substring(0, 100));
            }
            throw exax;
        }
        m_requests.processResult(checkIn);
    }
}
