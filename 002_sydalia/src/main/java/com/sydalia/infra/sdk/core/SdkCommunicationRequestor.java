/*
 * Sends a text request to a message service on a given server and keeps the text reply. The input
 * lines are joined with newlines and encoded as UTF-8. The request is addressed by the lower-cased
 * product code plus the message code and by the server's id. getReader and getTargetDescription
 * only make sense after sendRequest, which fills the result and the description they return.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

public class SdkCommunicationRequestor {

    /**
     * The request body; the no-argument constructor sends the literal "none".
     */
    private String m_input;
    /**
     * Null until a sendRequest succeeds, so getReader called earlier hits a null, and the catch
     * there rethrows it as InfraException.
     */
    private String m_result;
    private String m_targetDescription;

    public SdkCommunicationRequestor() {
        m_input = "none";
    }

    /**
     * Joins the lines with "\n" and no trailing newline: {"a","b"} gives "a\nb" and an empty array
     * gives "". Because the test looks at the text built so far, a leading empty string adds no
     * separator: {"", "b"} gives "b".
     */
    public SdkCommunicationRequestor(String[] input) {
        m_input = "";
        for (int i = 0; i < input.length; i++) {
            // to avoid new line at the beginning
            if (m_input.length() > 0) {
                m_input += "\n";
            }
            m_input = m_input + input[i];
        }
    }

    public String sendRequest(String productCode, String messageCode, DbServer server) throws PssInternalException {
        String result;
        try {

            ClientData clientData;

            // write input stream to string
            SdkLogger.fine("input stream to service :" + productCode + messageCode + ": " + m_input);
            InputStream inputStreamResult = new ByteArrayInputStream(m_input.getBytes("UTF-8"));
            clientData = new ClientData(inputStreamResult);

            // create requestor
            ClientRequestor requestor = getRequestor(productCode, messageCode, server);

            // send request to requestor with input stream
            clientData = requestor.sendAndReceive(clientData);

            // return result!

            EnhancedInputStream inputStream = new EnhancedInputStream(clientData.getReturnedInputStream());
            // Kept in a field so getReader can reread it later; each call overwrites the previous
            // reply.
            m_result = inputStream.loadToString();
            result = m_result;

            SdkLogger.fine("result from " + m_targetDescription + ":\n" + result);

        } catch (Exception e) {
            // Every failure, including encoding, connection and read errors, comes out as an
            // InfraException naming the product and message code.
            throw new InfraException(e, "error in sendRequestInputStream  " + productCode + messageCode);
        }

        return result;
    }

    private ClientRequestor getRequestor(String productCode, String messageCode, DbServer server) throws PssInternalException {
        ClientRequestor requestor;
        // For example "PW" and "-x" give "pw-x", and the description becomes "running (pw-x) on
        // server " followed by the server name.
        String msgCode = EnhancedString.lower(productCode) + messageCode;
        m_targetDescription = "running (" + msgCode + ") ";
        try {
            requestor = new ClientRequestor(msgCode, "/server_id/" + server.getId());
            // The server part is appended only after the requestor is created, so if creation
            // fails the description stops after the message code.
            m_targetDescription += "on server " + server.getName();
        } catch (CommunicationException e) {
            throw new InfraException(e, "error creating requestor");
        }
        return requestor;
    }

    public String getTargetDescription() {
        return m_targetDescription;
    }

    public LineNumberReader getReader() throws PssInternalException {
        try {
            // Builds a new reader over the last reply on every call, so each reader starts at line
            // zero.
            InputStream inputStream = new ByteArrayInputStream(m_result.getBytes("UTF-8"));
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            return new LineNumberReader(reader);
        } catch (Exception e) {
            throw new InfraException(e, "failed creating reader");
        }
    }

}
